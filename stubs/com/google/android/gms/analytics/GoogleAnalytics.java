package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's entry point: one instance per process that creates trackers;
 * hits stay in their trackers and nothing is sent, so dispatching only counts the calls.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public final List<Tracker> trackers = new ArrayList<Tracker>();
	private int fDispatchPeriod = 1800;
	private int fDispatched;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		// Never read in this stub; the SDK dispatches at this interval.
		fDispatchPeriod = seconds;
	}

	public Tracker newTracker(String trackingId) {
		Tracker t = new Tracker(trackingId);
		trackers.add(t);
		return t;
	}

	public void dispatchLocalHits() {
		fDispatched++;
	}
}
