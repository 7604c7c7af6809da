package com.welvavia.feedlyremotelib;

import java.util.Map;

/**
 * One HTTP request as HttpUtil performs it. Every URL is read through getUrl, so the system
 * property {@value #PROP_SERVER} (for example "http://127.0.0.1:8080"), when set, sends the reader's
 * cloud and image hosts to that server instead; it is off unless set.
 */
public class RemoteRequest {
	public static final String PROP_SERVER = "feedlyremotelib.server";
	/** Hosts under this domain are the reader's API and image hosts. */
	private static final String API_DOMAIN = ".feedly.com";

	/** The names are sent as the HTTP verb. */
	public enum EMethod {
		GET, POST, PUT
	}

	public enum EOutputFormat {
		STRING, BYTES, STREAM
	}

	/**
	 * Defaults: GET, with the body read as bytes.
	 */
	private EMethod fMethod = EMethod.GET;
	private EOutputFormat fOutputFormat = EOutputFormat.BYTES;
	private String fUrl;
	private SessionInfo fSession;
	private boolean fAuthRequired;
	private String fData;
	private Map<String, String> fHeaders;
	private String fUserAgent;
	private int fConnectTimeout;
	private int fReadTimeout;

	public EMethod getMethod() {
		return fMethod;
	}

	public void setMethod(EMethod method) {
		fMethod = method;
	}

	public EOutputFormat getOutputFormat() {
		return fOutputFormat;
	}

	public void setOutputFormat(EOutputFormat outputFormat) {
		fOutputFormat = outputFormat;
	}

	/**
	 * @return the url, its scheme and host replaced by the {@value #PROP_SERVER} server when that
	 *         property is set and the host is one of the reader's
	 */
	public String getUrl() {
		// Read on every call, so setting or clearing the property affects later requests.
		String server = System.getProperty(PROP_SERVER);
		if (server == null || fUrl == null) {
			return fUrl;
		}
		int hostStart = fUrl.indexOf("://") + 3;
		int hostEnd = fUrl.indexOf('/', hostStart);
		// Without a path after the host, the host runs to the end of the URL.
		String host = fUrl.substring(hostStart, hostEnd < 0 ? fUrl.length() : hostEnd);
		// Only hosts ending in ".feedly.com" are redirected; a bare "feedly.com" and all other
		// hosts are kept as they are.
		return host.endsWith(API_DOMAIN) ? server + (hostEnd < 0 ? "" : fUrl.substring(hostEnd)) : fUrl;
	}

	public void setUrl(String url) {
		fUrl = url;
	}

	public SessionInfo getSession() {
		return fSession;
	}

	public void setSession(SessionInfo session) {
		fSession = session;
	}

	public boolean getAuthRequired() {
		return fAuthRequired;
	}

	public void setAuthRequired(boolean authRequired) {
		fAuthRequired = authRequired;
	}

	public String getData() {
		return fData;
	}

	public void setData(String data) {
		fData = data;
	}

	/**
	 * @return the map given to setHeaders itself, so changes to it reach this request
	 */
	public Map<String, String> getHeaders() {
		return fHeaders;
	}

	public void setHeaders(Map<String, String> headers) {
		fHeaders = headers;
	}

	/**
	 * @return this request's own user agent, or null for the shared one
	 */
	public String getUserAgent() {
		return fUserAgent;
	}

	public void setUserAgent(String userAgent) {
		fUserAgent = userAgent;
	}

	/** zero or less keeps the connection's default */
	public int getConnectTimeout() {
		return fConnectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		fConnectTimeout = connectTimeout;
	}

	/** zero or less keeps the connection's default */
	public int getReadTimeout() {
		return fReadTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		fReadTimeout = readTimeout;
	}
}
