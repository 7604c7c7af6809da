/*
 * Checks that a posted notification reaches each observer registered under that name exactly once,
 * even one registered twice, and skips observers registered under other names.
 */
package com.welvavia.feedly.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotificationCenterTest {

	static class Recorder implements IObserver {
		final List<Object> got = new ArrayList<Object>();

		@Override
		public void update(Object distributor, String type, Object... event) {
			// Records the type and the first event argument, so each delivery shows up as one
			// "type:event" string, in arrival order.
			got.add(type + ":" + event[0]);
		}
	}

	@Test
	public void deliversOncePerObserverRegisteredForTheName() {
		NotificationCenter center = new NotificationCenter();
		Recorder twice = new Recorder(), once = new Recorder(), other = new Recorder();
		center.registerObserver(twice, "onResume");
		center.registerObserver(twice, "onResume");
		center.registerObserver(once, "onResume");
		center.registerObserver(other, "2345");
		center.postNotification(this, "onResume", "intent");
		assertEquals("[onResume:intent]", twice.got.toString());
		assertEquals("[onResume:intent]", once.got.toString());
		assertEquals(0, other.got.size());
	}
}
