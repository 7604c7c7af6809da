/*
 * Debug handler that answers every request with an HTML list of the method, URI, query map, header
 * map and request body, each HTML-escaped.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;
import com.welvavia.nanohttp.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public
class Echo extends Handler {

	public Echo(String root) {
		super(root);
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		/*
		 * Collect the request body as a String if we have a non-zero content
		 * length.
		 */
		int content_length = Utils.parseInt(headers.get("content-length"), 10, -1);
		String body = null;
		// A missing or non-numeric header parses to -1, so no body is read; otherwise exactly
		// content_length bytes are taken from the socket.
		if (content_length > 0) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			IO.copyStreamsNoClose(in, buf, content_length);
			body = buf.toString(UTF8);
		}

		// Length -1 makes startResponse send Connection: close instead of Content-Length.
		startResponse(out, 200, -1, CONTENT_TYPE_HTML);

		write(out
				, "<html><head><title>Echo</title></head><body><ol>\n"
				);

		write(out, "<li> method=", Root.escapeHtml(method[0]));
		write(out, "<li> uri=", Root.escapeHtml(method[1]));
		write(out, "<li> query=", Root.escapeHtml(query.toString()));
		write(out, "<li> headers=", Root.escapeHtml(headers.toString()));
		// With no body, escapeHtml returns null and write skips null parts, so this item ends
		// right after "body=".
		write(out, "<li> body=", Root.escapeHtml(body));

		write(out, "</ol></body></html>\n");

		return 1;
	}
}
