package com.welvavia.feedly.style;

import org.json.JSONObject;

/**
 * What pulling a window's page past its top edge does: refresh the page or close the window.
 * Read from the "top-pull" entry of a window's style JSON, e.g. {type: "refresh"}.
 */
public class PullStyle {

	public enum EPullType {
		REFRESH, CLOSE
	}

	private final EPullType fPullType;

	public PullStyle(EPullType type) {
		fPullType = type;
	}

	public EPullType getPullType() {
		return fPullType;
	}

	/**
	 * The pull style for a "top-pull" value: an object with "type", or the type name itself.
	 * Null when the value is absent.
	 */
	public static PullStyle parse(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// An object without "type" means refresh. A plain string such as "close" works too.
		String type = value instanceof JSONObject ? ((JSONObject) value).optString("type", "refresh")
				: String.valueOf(value);
		// Any value except "close" in any case is REFRESH, so unknown or misspelled types refresh.
		return new PullStyle("close".equalsIgnoreCase(type) ? EPullType.CLOSE : EPullType.REFRESH);
	}
}
