/*
 * Checked exception that keeps an HTTP status code and puts it before the message as "code:
 * message".
 */
package com.welvavia.feedly.widget;

public class HttpException extends Exception {

	private final int fStatusCode;

	public HttpException(int statusCode, String message) {
		super(statusCode + ": " + message);
		fStatusCode = statusCode;
	}

	public int getStatusCode() {
		return fStatusCode;
	}

}
