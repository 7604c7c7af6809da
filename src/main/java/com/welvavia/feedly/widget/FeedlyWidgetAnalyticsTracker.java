/*
 * Provides one eagerly created, process-wide tracker instance with fixed sampling and dispatch
 * settings. Its tracking and lifecycle methods have empty bodies, so calls to them have no effect
 * and need no particular order.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.welvavia.feedlyremotelib.Logger;

public class FeedlyWidgetAnalyticsTracker {

    private final String fAcctId = "UA-XXXXXXXX-X";

    public static final int SAMPLE_RATE = 100;

    public static final int DISPATCH_PERIOD = 120;

    private static final FeedlyWidgetAnalyticsTracker fSingleton = new FeedlyWidgetAnalyticsTracker();

    private final int fSampleRate;

    private final int fDispatchPeriod;

    Logger fLog = Logger.getLogger("widget.tracker");

    private Handler fHandler;

    private HandlerThread fThread;

    private boolean fSessionStarted;

    /**
     * Copies the two public constants into the instance; because the constructor is private,
     * getInstance is the only way to obtain a tracker.
     */
    private FeedlyWidgetAnalyticsTracker() {
        fSampleRate = SAMPLE_RATE;
        fDispatchPeriod = DISPATCH_PERIOD;
    }

    public static FeedlyWidgetAnalyticsTracker getInstance() {
        return fSingleton;
    }

    private void init(Context context) {

    }

    public void dispatch() {
    }

    public void setCustomVar(int index, String name, String value, int scope, Context context) {
    }

    public void trackPageView(String pageName, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value,
            Context context) {
    }

    private void start(Context context) {
    }

    public void stop() {
    }

}
