package com.welvavia.feedly.utils;

/**
 * Receives the notifications posted to NotificationCenter under a name it registered for.
 */
public interface IObserver {

	/**
	 * Runs on the posting thread. event is the varargs array exactly as it was given to
	 * postNotification.
	 */
	void update(Object distributor, String type, Object... event);
}
