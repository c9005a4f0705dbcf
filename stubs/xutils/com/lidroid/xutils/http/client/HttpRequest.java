/* Replacement for xUtils 2's HttpRequest (not served here): the request methods that send() takes. */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET; xUtils also has POST, PUT, DELETE and others.
		 */
		GET
	}
}
