package com.welvavia.feedly.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide notifications by name: each observer registered for a name gets every
 * notification posted under it, once; registering the same observer again changes nothing.
 */
public class NotificationCenter {

	public static final NotificationCenter INSTANCE = new NotificationCenter();

	private final Map<String, CopyOnWriteArrayList<IObserver>> fObservers = new ConcurrentHashMap<String, CopyOnWriteArrayList<IObserver>>();

	public void registerObserver(IObserver observer, String type) {
		CopyOnWriteArrayList<IObserver> list = fObservers.get(type);
		if (list == null) {
			// The check is repeated under the lock, so two first registrations for a new name
			// share one list. Without it one list could replace the other and lose an observer.
			synchronized (fObservers) {
				list = fObservers.get(type);
				if (list == null) {
					list = new CopyOnWriteArrayList<IObserver>();
					fObservers.put(type, list);
				}
			}
		}
		// Duplicates are detected with equals.
		list.addIfAbsent(observer);
	}

	public void postNotification(Object distributor, String type, Object... event) {
		List<IObserver> list = fObservers.get(type);
		if (list == null) return;
		// Iteration uses a snapshot, so registering during delivery is allowed. A newly added
		// observer misses the current post. An observer that throws stops delivery to later ones,
		// and the exception reaches the poster.
		for (IObserver o : list) {
			o.update(distributor, type, event);
		}
	}
}
