/*
 * Writes a fixed status code and message as a small HTML error page, sent without a
 * Content-Length.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class Err extends Handler {

	int fCode = 404;
	String fMessage;

	public Err(int code, String message) {
		// Its root is always "/"; Root builds one directly to answer a path that does not exist.
		super("/");
		fCode = code;
		fMessage = message;
	}

	@Override
	public
	int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		startResponse(out, fCode, -1, CONTENT_TYPE_HTML);
		write(out
				, "<html><body><h1>Error</h1><div>Code: ", String.valueOf(fCode)
				, "</div><div>", fMessage, "</div></body></html>\n"
				);
		return 1;
	}
}
