package com.welvavia.feedlyremotelib;

/**
 * base properties for requests
 * 
 */
public class OptionsBase {
	private SessionInfo fSession;
	/**
	 * ImageDownloader uses this as the intent category of its completion broadcast and as a log
	 * tag.
	 */
	private String fDownloadCategory;
	private boolean fUseSsl;

	/**
	 * @return an id received from a previous request that tells the manager how to handle this one
	 */
	public String getDownloadCategory() {
		return fDownloadCategory;
	}

	/**
	 * set the id received from a previous request that tells the manager how to handle this one
	 */
	public void setDownloadCategory(String downloadCategory) {
		this.fDownloadCategory = downloadCategory;
	}

	/**
	 * @return the session
	 */
	public SessionInfo getSession() {
		return fSession;
	}

	/**
	 * set the session to use when performing authenticated API requests
	 */
	public void setSession(SessionInfo session) {
		this.fSession = session;
	}

	/**
	 * @return if HTTPS should be used when doing API calls
	 */
	public boolean getUseSsl() {
		return fUseSsl;
	}

	/**
	 * set weather HTTPS should be used when doing API calls
	 */
	public void setUseSsl(boolean useSsl) {
		this.fUseSsl = useSsl;
	}

}
