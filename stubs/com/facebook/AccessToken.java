package com.facebook;

/**
 * Stand-in for the social-login SDK's access token. No sign-in service is reached: the current
 * token stays null (so every login ends cancelled) unless a test's own call sets one.
 */
public class AccessToken {
	private static AccessToken sCurrent;

	private final String fToken;
	private final String fUserId;

	public AccessToken(String token, String userId) {
		fToken = token;
		fUserId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		// Kept in memory only; the SDK also caches the token and broadcasts the change.
		sCurrent = token;
	}

	public String getToken() {
		return fToken;
	}

	public String getUserId() {
		return fUserId;
	}
}
