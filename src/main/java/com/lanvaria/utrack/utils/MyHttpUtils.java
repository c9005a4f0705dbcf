/*
 * Blocking GET and form POST helpers on HttpURLConnection. Both send the request and then share
 * read, which rejects non-2xx replies, returns the body as a UTF-8 string and always disconnects.
 */
package com.lanvaria.utrack.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类：返回服务器的应答内容，失败时抛出IOException
 */
public class MyHttpUtils {

	public static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return read(conn);
	}

	/**
	 * 以表单形式提交params
	 */
	public static String post(String url, Map<String, String> params) throws IOException {
		// Pairs are joined as key=value with '&' in the map's iteration order. URLEncoder turns
		// spaces into '+' and reserved characters into %XX, so content="a & b" becomes
		// "content=a+%26+b". An empty map sends an empty body.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() != 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing and closing the body sends the request, and read then waits for the response.
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// For example, a 500 reply throws IOException "500 Internal Server Error", and the
			// finally block still disconnects.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
