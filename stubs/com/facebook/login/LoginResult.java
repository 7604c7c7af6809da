package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the social-login SDK's login result: the token the login ended with (the app
 * reads AccessToken.getCurrentAccessToken() instead).
 */
public class LoginResult {
	/**
	 * This has no getter, unlike the SDK's getAccessToken().
	 */
	final AccessToken fAccessToken;

	public LoginResult(AccessToken accessToken) {
		fAccessToken = accessToken;
	}
}
