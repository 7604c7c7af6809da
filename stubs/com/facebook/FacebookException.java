package com.facebook;

/**
 * Stand-in for the social-login SDK's error type (the SDK is not served by any registry here):
 * an unchecked exception with a message.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
