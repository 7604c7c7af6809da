package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The index at "/": links to the roots registered with the server. Other paths that no
 * handler claims get a 404.
 */
public class Context extends Handler {

	public Context() {
		super("/");
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		// "/" is a prefix of every path, so this handler receives every path no other root claims;
		// only "/" itself gets the index.
		if (!getRoot().equals(method[1])) {
			return new Err(404, "Not found").handle(method, query, headers, in, out);
		}
		startResponse(out, 200, -1, CONTENT_TYPE_HTML);
		write(out, "<html><head><title>Index</title></head><body><ol>\n");
		for (Handler h : fServer.getHandlers()) {
			// The index leaves itself out.
			if (h != this) {
				// Escaped because the root is written into both an attribute and text.
				String root = Root.escapeHtml(h.getRoot());
				write(out, "<li><a href=\"", root, "\">", root, "</a>\n");
			}
		}
		write(out, "</ol></body></html>\n");
		return 1;
	}
}
