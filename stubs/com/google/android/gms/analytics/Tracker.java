package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's tracker: keeps every hit it is given, with the tracker's
 * settings added, in a local list; sends nothing.
 */
public class Tracker {
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> fSettings = new HashMap<String, String>();

	Tracker(String trackingId) {
		fSettings.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		fSettings.put("&cd", screenName);
	}

	public void setSampleRate(double sampleRate) {
		fSettings.put("&sf", Double.toString(sampleRate));
	}

	public void setUseSecure(boolean useSecure) {
		fSettings.put("useSecure", Boolean.toString(useSecure));
	}

	public void setAnonymizeIp(boolean anonymize) {
		fSettings.put("&aip", anonymize ? "1" : "0");
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fSettings);
		hit.putAll(params);
		synchronized (hits) {
			hits.add(hit);
		}
	}
}
