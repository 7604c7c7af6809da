/*
 * Gets the activity's clipboard service, stores the link there as plain text, then shows a bottom
 * message bar through Sign.
 */
package com.welvavia.feedly.action;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.welvavia.feedly.Main;
import com.welvavia.feedly.Sign;

import org.json.JSONObject;

/**
 * Puts the article's link on the clipboard and says so.
 */
public class CopyURLAction extends ShareAction {
	public CopyURLAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The title (empty when unknown) only labels the clip; the copied text is the short URL
		// when known, else the page URL.
		cm.setPrimaryClip(ClipData.newPlainText(title(), link()));
		Sign.showMessage("Link copied");
	}
}
