/*
 * Writes one entry's downloaded image to disk as an async task for a widget, then tells the widget
 * provider. onPreExecute cancels the task unless the widget is configured and the entry is found
 * in the LOADING state. doInBackground skips the write when cancelled; otherwise it stores the
 * bytes through the widget data and keeps the returned file name. onPostExecute checks the entry
 * again: if it is still loading, it records the image location, hands the list back and broadcasts
 * ENTRY_LOADED; otherwise it cleans up the entry's file.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.content.Intent;

import com.welvavia.feedlyremotelib.FeedlyAsyncTask;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.util.LinkedList;
import java.util.List;

public class ImageWriter extends FeedlyAsyncTask<Void, Void, Void> {

	private static final Logger sLog = Logger.getLogger("widget.image.writer");

	private final byte[] fImage;
	private final Context fCtx;
	private final String fEntryId;
	/**
	 * Set on the background thread and read in onPostExecute. It stays null when there were no
	 * image bytes or the write was skipped.
	 */
	private volatile String fName;
	private final int fWidgetId;

	public ImageWriter(Context ctx, int widgetId, String entryId, byte[] image) {
		fCtx = ctx;
		fWidgetId = widgetId;
		fEntryId = entryId;
		fImage = image;
	}

	@Override
	protected void onPreExecute() {
		// check to see if it's been cancelled beforehand
		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
		// Cancelling is the default. A missing entry list, a missing entry, or any state other
		// than LOADING all cancel the write.
		boolean cancel = true;
		if (FeedlyWidgetUtils.isConfigured(fCtx, fWidgetId)) {
			List<FeedlyEntry> entries = data.getFeedlyEntries();
			if (entries != null) {
				for (FeedlyEntry entry : entries) {
					if (entry.getId().equals(fEntryId)) {
						if (entry.getState() == EFeedlyEntryState.LOADING) {
							cancel = false;
						}
						break;
					}
				}
			}
		}
		if (cancel) {
			cancel(true);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isCancelled()) {
			// cancelled before we got here
			sLog.w("widget[", fWidgetId, "]: stale image not written for ", fEntryId);
			return null;
		}

		if (fImage != null) {
			sLog.w("widget[", fWidgetId, "]: writing image for ", fEntryId, ": ", fImage.length, " bytes");
			FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
			fName = data.writeImageFile(fCtx, fEntryId, fImage);
		}
		else {
			sLog.w("widget[", fWidgetId, "]: no image for ", fEntryId);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, fWidgetId);
			LinkedList<FeedlyEntry> entries = data.getFeedlyEntries();

			if (entries != null) {
				for (FeedlyEntry entry : entries) {
					if (entry.getId().equals(fEntryId)) {
						// Checked again because the entry's state may change while the write runs;
						// a null fName is stored as the location when no bytes were given.
						if (entry.getState() == EFeedlyEntryState.LOADING) {
							entry.setImageLocation(fName);
							// The updated list goes back to the widget data before the broadcast
							// goes out.
							data.setGoogleEntries(entries);
							// send notification of image load
							Intent i = FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fCtx, fWidgetId,
									FeedlyWidgetUtils.INTENT_ENTRY_LOADED);
							i.putExtra(FeedlyWidgetUtils.EXTRA_ENTRY_ID, fEntryId);
							sLog.w("widget[", fWidgetId, "]: loaded entry[", fEntryId, "]: ", entry.getTitle());
							fCtx.sendBroadcast(i);
						}
						else {
							sLog.w("widget[", fWidgetId,
									"]: ignoring saved image for entry ", fEntryId, ", state = ", entry.getState());
							// The entry is no longer waiting for an image, so the data for this
							// entry id is cleaned up instead.
							data.cleanup(fCtx, fEntryId);
						}
						return;
					}
				}
				// An entry id that is not in the list returns with no cleanup and no broadcast.
				return;
			}

			sLog.w("widget[", fWidgetId, "]entry[", fEntryId, "]: image written but entries is null!!");
		}
		catch (Exception e) {
			sLog.e("widget[", fWidgetId, "]:error notifying widget", e);
		}
	}

}
