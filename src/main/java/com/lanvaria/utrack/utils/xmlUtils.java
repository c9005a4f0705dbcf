/*
 * Reads one string value from a SharedPreferences XML file by parsing the whole file with DOM.
 */
package com.lanvaria.utrack.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * 解析SharedPreferences保存的xml文件
 */
public class xmlUtils {

	/**
	 * @return the text of the element {@code <string name="key">} in file, or "" when it has none
	 * @throws java.io.FileNotFoundException when file is missing
	 * @throws IOException when file can't be read or parsed
	 */
	public static String xmljiexi(File file, String key) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// All <string> elements anywhere in the document are scanned in document order, and
			// the first whose name attribute equals key wins. Other preference types such as <int>
			// or <boolean> are never matched.
			NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in).getElementsByTagName("string");
			for (int i = 0; i < strings.getLength(); i++) {
				Element element = (Element) strings.item(i);
				if (key.equals(element.getAttribute("name"))) {
					// An element with no text, such as <string name="k"/>, also yields "", so
					// callers cannot tell it from a missing key.
					return element.getTextContent();
				}
			}
			return "";
		} catch (SAXException e) {
			// Parser errors are wrapped so callers handle one exception type. The finally block
			// closes the stream on every path, including the early return.
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
