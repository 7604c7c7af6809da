package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's hit builders: each builds a plain parameter map.
 */
public class HitBuilders {
	static class Builder {
		final Map<String, String> fHit = new HashMap<String, String>();

		Builder(String hitType) {
			fHit.put("&t", hitType);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fHit);
		}
	}

	public static class AppViewBuilder extends Builder {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends Builder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			fHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fHit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fHit.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fHit.put("&ev", Long.toString(value));
			return this;
		}
	}

	public static class ItemBuilder extends Builder {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setCustomDimension(int index, String dimension) {
			fHit.put("&cd" + index, dimension);
			return this;
		}
	}
}
