/* Replacement for xUtils 2's HttpException (not served here): why a request failed. */
package com.lidroid.xutils.exception;

/**
 * Carries no status code, unlike the xUtils class's getExceptionCode().
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
