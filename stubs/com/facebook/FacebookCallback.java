package com.facebook;

/**
 * Stand-in for the social-login SDK's result callback: success, cancel or error.
 */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
