/*
 * Forwards analytics commands to the AnalyticsTracker singleton. Every method is annotated with
 * @Execution(thread="tracker"). Arguments read by direct casts are required. The rest go through
 * argAt with fallbacks: dispatch period 120, max events 100, label null, event value 0 and
 * custom-variable scope 3.
 */
package com.welvavia.feedly.command;

import com.welvavia.feedly.AnalyticsTracker;
import com.welvavia.feedly.bridge.Execution;

public class Tracker extends Command {

	@Execution (thread="tracker")
	public void initWith(Object[] aParameters) {
		// The id at index 0 must be a String. An empty parameter array throws
		// ArrayIndexOutOfBoundsException before anything reaches the tracker.
		String id = (String) aParameters[0];
		int dispatchPeriod = argAt(aParameters, 1, 120);
		
		// default value = 100
		int maxEvents = argAt(aParameters, 2, 100);
		
		AnalyticsTracker.getInstance().initWith(id, dispatchPeriod, maxEvents);
	}

	
	@Execution (thread="tracker")
	public void trackPageView(Object[] aParameters) {
		String page = (String) aParameters[0];
		
		AnalyticsTracker.getInstance().trackPageView(page);
	}

	
	@Execution (thread="tracker")
	public void trackEvent(Object[] aParameters) {
		String category = (String) aParameters[0];
		// Category and action are required positions, while label and value may be left off.
		String action = (String) aParameters[1];
		String label = argAt(aParameters, 2, null);
		int value = argAt(aParameters, 3, 0);
		
		AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
	}

	@Execution (thread="tracker")
	public void setCustomVar(Object[] aParameters) {
		// Unboxing a null index throws NullPointerException, and a non-Integer throws
		// ClassCastException.
		final int index = (Integer) aParameters[0];
		final String name = (String) aParameters[1];
		final String value = (String) aParameters[2];
		// The scope falls back to 3 when no fourth argument is given.
		int scope = argAt(aParameters, 3, 3);
		
		AnalyticsTracker.getInstance().setCustomVar(index,name,value,scope);
	}
	
	@Execution (thread="tracker")
	public void start(Object[] aParameters) {
		AnalyticsTracker.getInstance().start();
	}
	
	@Execution (thread="tracker")
	public void stop(Object[] aParameters) {
		AnalyticsTracker.getInstance().stop();
	}

	@Execution (thread="tracker")
	public void dispatch(Object[] aParameters) {
		AnalyticsTracker.getInstance().dispatch();
	}
}
