package com.welvavia.feedly.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of named locks (e.g. a video URL being opened).
 */
public class Locker {

	public static final Locker sInstance = new Locker();

	/**
	 * Locks are not counted: lock twice then unlock once frees the name. isLocked then lock is two
	 * steps, and another thread can lock in between.
	 */
	private final Set<String> fLocked = new HashSet<String>();

	public synchronized boolean isLocked(String name) {
		return fLocked.contains(name);
	}

	public synchronized void lock(String name) {
		fLocked.add(name);
	}

	public synchronized void unlock(String name) {
		fLocked.remove(name);
	}
}
