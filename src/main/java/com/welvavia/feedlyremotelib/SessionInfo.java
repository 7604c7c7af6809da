package com.welvavia.feedlyremotelib;

/**
 * The signed-in reader session: user id, tokens, expiry time (epoch ms) and sign-in provider.
 */
public class SessionInfo {
	private final String fFeedlyId;
	private final String fRefreshToken;
	/**
	 * Only the access token and the expiry change after construction, when a token is refreshed.
	 */
	private String fAccessToken;
	private long fExpirationTime;
	private final String fProvider;

	public SessionInfo(String feedlyId, String refreshToken, String accessToken, long expirationTime, String provider) {
		fFeedlyId = feedlyId;
		fRefreshToken = refreshToken;
		fAccessToken = accessToken;
		fExpirationTime = expirationTime;
		fProvider = provider;
	}

	public String getFeedlyId() {
		return fFeedlyId;
	}

	public String getRefreshToken() {
		return fRefreshToken;
	}

	public String getAccessToken() {
		return fAccessToken;
	}

	/** after a token refresh; kept in memory only */
	public void setAccessToken(String accessToken) {
		fAccessToken = accessToken;
	}

	public long getExpirationTime() {
		return fExpirationTime;
	}

	public void setExpiry(long expirationTime) {
		fExpirationTime = expirationTime;
	}

	public String getProvider() {
		return fProvider;
	}
}
