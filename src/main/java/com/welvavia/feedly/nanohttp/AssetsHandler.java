/*
 * Strips the handler's root from the request path, opens the rest as a packaged asset, and streams
 * it with a content type taken from that path; a failed open gets a plain-text 404 naming the
 * path.
 */
package com.welvavia.feedly.nanohttp;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Serves the app's assets: /assets/www/index.html answers the asset www/index.html; 404 when there
 * is no such asset.
 */
public class AssetsHandler extends Handler {

	private final android.content.Context fCtx;

	public AssetsHandler(String root, android.content.Context ctx) {
		super(root);
		fCtx = ctx;
	}

	@Override
	public int handle(String[] method, Map<String, String> query, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		// Assumes the request path starts with the root: with root "/assets/", "/assets/www/a.css"
		// leaves "www/a.css".
		String path = method[1].substring(getRoot().length());
		InputStream asset;
		try {
			asset = fCtx.getAssets().open(path);
		} catch (IOException e) {
			startResponse(out, 404, -1, CONTENT_TYPE_PLAIN);
			write(out, "no asset ", path, "\n");
			return 1;
		}
		// Headers go out only after the open succeeded, so a missing asset never gets a 200.
		startResponse(out, 200, -1, contentTypeOf(path));
		IO.copyStreams(asset, out);
		return 1;
	}
}
