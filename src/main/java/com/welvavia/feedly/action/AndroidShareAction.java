package com.welvavia.feedly.action;

import android.content.Intent;

import com.welvavia.feedly.Main;

import org.json.JSONObject;

/**
 * Offers the article's title and link to any app that shares text, through the system chooser.
 */
public class AndroidShareAction extends ShareAction {
	public AndroidShareAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title());
		// Title and link are joined by a space; with no title known the text starts with that
		// space.
		send.putExtra(Intent.EXTRA_TEXT, title() + " " + link());
		main.startActivity(Intent.createChooser(send, "Share article"));
	}
}
