package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;

import org.json.JSONObject;

/**
 * Shares the article's link through the app of a social network that has since closed; where
 * that app is missing, the user is told so.
 */
public class PostToGooglePlusAction extends ShareAction {
	public PostToGooglePlusAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		// Only this package is asked; without it sendTo shows an error sign instead.
		sendTo(main, "com.google.android.apps.plus", "Google+");
	}
}
