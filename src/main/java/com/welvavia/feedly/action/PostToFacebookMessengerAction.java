package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;

import org.json.JSONObject;

/**
 * Sends the article's link through the social network's messenger app.
 */
public class PostToFacebookMessengerAction extends ShareAction {
	public PostToFacebookMessengerAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		// Only this package is asked; without it the user sees an error sign.
		sendTo(main, "com.facebook.orca", "Messenger");
	}
}
