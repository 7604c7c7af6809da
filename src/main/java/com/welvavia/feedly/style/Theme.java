package com.welvavia.feedly.style;

import org.json.JSONObject;

/**
 * The theme data the page hands to the native side (colours for native chrome).
 */
public class Theme {

	public static final Theme INSTANCE = new Theme();

	private JSONObject fData = new JSONObject();

	public synchronized void setData(JSONObject data) {
		// Stores the object itself, so later changes the caller makes to it show here.
		fData = data;
	}
}
