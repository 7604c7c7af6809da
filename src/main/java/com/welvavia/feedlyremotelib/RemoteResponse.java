package com.welvavia.feedlyremotelib;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A successful response: its body as a string, bytes or an open stream, and its headers.
 */
public class RemoteResponse {
	/**
	 * Exactly one of the string, bytes or stream is set, chosen by the constructor used.
	 */
	private final Map<String, List<String>> fHeaders;
	private String fString;
	private byte[] fBytes;
	private InputStream fStream;

	/** the caller owns the open stream */
	public RemoteResponse(InputStream in, Map<String, List<String>> headers) {
		fStream = in;
		fHeaders = headers;
	}

	public RemoteResponse(String body, Map<String, List<String>> headers) {
		fString = body;
		fHeaders = headers;
	}

	public RemoteResponse(byte[] body, Map<String, List<String>> headers) {
		fBytes = body;
		fHeaders = headers;
	}

	public String getString() {
		return fString;
	}

	public byte[] getBytes() {
		return fBytes;
	}

	public InputStream getStream() {
		return fStream;
	}

	public Map<String, List<String>> getHeaders() {
		return fHeaders;
	}

	/**
	 * @return the first Content-Type header, whatever the case of its name, or null
	 */
	public String getContentType() {
		if (fHeaders != null) {
			// Header names are compared without regard to case, as HTTP defines them.
			for (Map.Entry<String, List<String>> header : fHeaders.entrySet()) {
				// A null key never matches, since equalsIgnoreCase(null) is false; an entry with
				// an empty value list is passed over.
				if ("Content-Type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
					return header.getValue().get(0);
				}
			}
		}
		return null;
	}
}
