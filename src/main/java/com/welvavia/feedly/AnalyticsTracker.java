package com.welvavia.feedly;

import android.content.Context;

import com.welvavia.feedly.utils.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Provides wrapper for Google Analytics. The key methods are:
 * 
 * trackPageView(pageLabel) setCustomVar(slot,key,value,scope) trackEvent(cat,
 * act, label, value)
 */
@SuppressWarnings("deprecation")
public class AnalyticsTracker {
	
	public static final int DEFAULT_SAMPLE_RATE = 100;
	public static final int DEFAULT_DISPATCH_PERIOD = 120;

	class Log implements com.google.android.gms.analytics.Logger {
		int logLevel = 0;
		@Override
		public void error(String message) {
			fLog.e(message);
		}

		@Override
		public void error(Exception exception) {
			fLog.e("Exception: ", exception);
		}

		@Override
		public int getLogLevel() {
			return logLevel;
		}

		@Override
		public void info(String message) {
			fLog.i(message);
		}

		@Override
		public void setLogLevel(int logLevel) {
			this.logLevel = logLevel;
		}

		@Override
		public void verbose(String message) {
			fLog.v(message);
		}

		@Override
		public void warn(String message) {
			fLog.w(message);
		}
	};

	/**
	 * Eagerly created single instance; setContext must be called before start, or start logs and
	 * returns without a tracker.
	 */
	private static final AnalyticsTracker fSingleton = new AnalyticsTracker();

	public static AnalyticsTracker getInstance() {
		return fSingleton;
	}

	Logger fLog = Logger.getLogger("tracker");

	private Tracker fT;
	private String fAcctId;
	private Context fAppContext;
	private int fSampleRate = DEFAULT_SAMPLE_RATE;
	private int fDispatchPeriod = DEFAULT_DISPATCH_PERIOD;

	private AnalyticsTracker() {
	}
	
	public void setContext(Context c) {
		fAppContext = c;
	}

	/**
	 * global vars control how the tracker is created
	 */
	public void initWith(String acctId, int dispatchPeriod, int sampleRate) {
		start(acctId, dispatchPeriod, sampleRate);
	}

	/**
	 * Track page view for absolute or relative page.
	 * 
	 * @param path
	 *            the path (ex: /main, /main/sub-page, etc)
	 */
	public void trackPageView(String path) {
		// Every tracking call is a logged no-op until start has created a tracker, and again after
		// stop clears it.
		if (fT == null) {
			fLog.w("cannot trackPageView - no tracker ...: ", path);
			return;
		}
		HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
		fT.setScreenName(path);
		fT.send(builder.build());
		fLog.v("trackPageView: ", path);
	}

	/**
	 * Track event that is related to some category, action, and view.
	 * 
	 * @param category
	 * @param action
	 * @param view
	 * @param value
	 */
	public void trackEvent(String category, String action, String view,
			int value) {
		if (fT == null) {
			fLog.w("cannot trackEvent - no tracker ...");
			return;
		}
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category);
		builder.setAction(action);
		builder.setLabel(view);
		builder.setValue(value);
		fT.send(builder.build());
	}

	/**
	 * Sends the value as a custom dimension in the given slot.
	 * 
	 * @param slot
	 *            the custom dimension slot
	 * @param label
	 *            the key label for the variable (only logged)
	 * @param value
	 *            the value of the variable
	 * @param scope
	 *            the scope of the variable (only logged)
	 */
	public void setCustomVar(int slot, String label, String value, int scope) {
		if (fT == null) {
			fLog.w("cannot setCustomVar - no tracker ...");
			return;
		}
		// The label and scope never reach the hit; only the slot and value are sent.
		HitBuilders.ItemBuilder builder = new HitBuilders.ItemBuilder();
		builder.setCustomDimension(slot, value);
		fT.send(builder.build());
		fLog.v("setCustomVar: ", slot, " ", label, " ", value, " ", scope);
	}

	/**
	 * Creates the tracker. Safe to call when a tracker already exists.
	 */
	protected void start(String acctId, int dispatchPeriod, int sampleRate) {
		if (acctId == null) {
			fLog.e("cannot start tracker without account ID set");
			return;
		}
		if (fAppContext == null) {
			fLog.e("appContext is undefined, cannot start analytics session");
			return;
		}
		// An existing tracker is kept only when account, dispatch period and sample rate all
		// match; any difference builds a new tracker.
		if (fT != null) {
			if (acctId.equals(fAcctId) && dispatchPeriod == fDispatchPeriod
					&& sampleRate == fSampleRate) {
				fLog.i("session already started, not taking any action.");
				return;
			}
		}
		fAcctId = acctId;
		// Out-of-range values fall back to the defaults rather than being clamped, so a dispatch
		// period of 300 is stored as 120.
		fDispatchPeriod = check(dispatchPeriod, 0, 240, DEFAULT_DISPATCH_PERIOD);
		fSampleRate = check(sampleRate, 0, 100, DEFAULT_SAMPLE_RATE);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(fAppContext);
		if (fDispatchPeriod > 0) {
			analytics.setLocalDispatchPeriod(fDispatchPeriod);
		}
		fT = analytics.newTracker(acctId);
		fT.setSampleRate(fSampleRate);
		fT.setUseSecure(true);
		fT.setAnonymizeIp(true);
		fLog.i("Tracker created, name=", fAcctId, " dispatchPerid=" ,
				fDispatchPeriod , "  sampleRate=" , fSampleRate);
	}

	/**
	 * Restarts with the last stored settings; before any initWith the account ID is null, and
	 * start logs an error and returns.
	 */
	public void start() {
		start(fAcctId, fDispatchPeriod, fSampleRate);
	}

	public void stop() {
		if (fT != null) {
			fLog.i("stopping google analytics session...");
			// Pending hits are flushed before the tracker reference is dropped.
			GoogleAnalytics.getInstance(fAppContext).dispatchLocalHits();
			fT = null;
		} else {
			fLog.w("session not started - stop() not possible");
		}
	}

	public void dispatch() {
		GoogleAnalytics.getInstance(fAppContext).dispatchLocalHits();
	}

	/**
	 * Bounds are inclusive: min and max themselves are accepted.
	 */
	private int check(int candidate, int min, int max, int fallback) {
		if (candidate < min)
			return fallback;
		if (candidate > max)
			return fallback;
		return candidate;
	}
}
