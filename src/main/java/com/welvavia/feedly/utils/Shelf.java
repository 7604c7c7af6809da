/*
 * A single shared instance keeps values under string names in a concurrent map that any thread may
 * use.
 */
package com.welvavia.feedly.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide place to leave values under a name.
 */
public class Shelf {

	private static final Shelf sInstance = new Shelf();

	private final Map<String, Object> fItems = new ConcurrentHashMap<String, Object>();

	public static Shelf getInstance() {
		return sInstance;
	}

	public void place(String name, Object value) {
		// ConcurrentHashMap rejects null values, so null removes the name instead; a null name
		// throws NullPointerException either way.
		if (value == null) {
			fItems.remove(name);
		} else {
			fItems.put(name, value);
		}
	}
}
