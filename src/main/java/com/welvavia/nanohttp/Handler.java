package com.welvavia.nanohttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Implement a protocol handler.
 */
public abstract class Handler {

	/**
	 * Protocol constants shared by all handlers. Response text is always encoded as UTF-8 by
	 * Proto.write.
	 */
	protected static final String UTF8 = "UTF-8";
	protected static final String CONTENT_TYPE_HTML = "text/html";
	protected static final String CONTENT_TYPE_PLAIN = "text/plain";
	protected Server fServer;
	protected String fRoot;

	protected Handler(String root) {
		fRoot = root;
	}
	/**
	 * Must run before dbg is used, because dbg sends messages through fServer.
	 */
	void setServer(Server server) {
		fServer = server;
	}
	/**
	 * Implement a HTTP request handler.
	 *
	 * @param method:  request method and request URI.
	 * @param query:   name -&gt; value map of parsed request query
	 * @param headers: name -&gt; value map of request header values.
	 * @param in:      request socket InputStream.
	 * @param out:     request socket OutputStream.
	 */
	public
	abstract int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException;

	/**
	 * Handlers are typically registered for multiple locations in the server.
	 * This getRoot() allows the handler the specify it's matching root.
	 */
	public String getRoot() {
		return fRoot;
	}

	protected void write(OutputStream out, String... strings) throws IOException {
		Proto.write(out, strings);
	}

	protected void dbg(String msg, Object...args) {
		fServer.dbg(msg, args);
	}
	/**
	 * Writes the status line, headers and the blank line that ends them, so the body must follow
	 * directly. HTTP/1.0 with no Content-Length and Connection: close means the body ends when the
	 * connection closes. A zero length also takes that path, so an empty file is sent without a
	 * Content-Length header.
	 */
	protected void startResponse(OutputStream out, int code, long length, String type) throws IOException {
		write(out, "HTTP/1.0 ", String.valueOf(code), "\r\n");
		writeHeader(out, "Server", "tiny-server");
		if (length > 0) {
			writeHeader(out, "Content-Length", length);
		} else {
			writeHeader(out, "Connection", "close");
		}
		if (type != null) {
			writeHeader(out, "Content-Type", type);
		}
		write(out, "\r\n");
	}

	protected void writeHeader(OutputStream out, String header, long value) throws IOException {
		Proto.writeHeader(out, header, String.valueOf(value));
	}

	protected void writeHeader(OutputStream out, String header, String value) throws IOException {
		Proto.writeHeader(out, header, value);
	}

	protected Map<String,String> readHeaders(InputStream in) throws IOException {
		return Proto.readHeaders(in);
	}

	protected String contentTypeOf(String name) {
		return Proto.getContentTypeOf(name);
	}

	protected boolean isBodyMethod(String method) {
		return Proto.isBodyMethod(method);
	}

	/**
	 * Returns def only when the key is missing or maps to null.
	 */
	protected String getKey(Map<String,String> map, String key, String def) {
		String value = map.get(key);
		return value == null ? def : value;
	}
}
