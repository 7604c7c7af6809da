package com.welvavia.feedlyremotelib;

import android.content.Context;

/**
 * Starts the library's downloads; each answers with a local broadcast of
 * RemoteViewUtils.INTENT_REMOTE_DATA.
 */
public class RemoteViewDataService {

	public void downloadEntries(Context ctx, EntryDownloadOptions opt) {
		// Each call starts a new downloader; the result comes later as a broadcast, not as a
		// return value.
		new EntryDownloader(ctx, opt).execute();
	}

	public void downloadImage(Context ctx, ImageDownloadOptions opt) {
		new ImageDownloader(ctx, opt).execute();
	}
}
