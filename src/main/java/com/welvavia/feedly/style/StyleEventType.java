package com.welvavia.feedly.style;

/**
 * The visibility changes a window reports to its style listeners.
 */
public enum StyleEventType {
	/**
	 * One value for each completion that IStyleChangedListener is told about.
	 */
	SHOW, HIDE, CLOSE
}
