package com.welvavia.feedly.command;

import com.welvavia.feedly.Controller;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.bridge.IBridge;
import com.welvavia.feedly.utils.Logger;

import org.json.JSONObject;

/**
 * Base of the objects a page reaches through the bridge by name ($B.call("Viewer", ...) reaches
 * com.welvavia.feedly.command.Viewer). A page calls public methods taking Object[] (the JSON
 * arguments); the bridge creates each command once per window and hands it the activity and the
 * calling window.
 */
public class Command {

	protected Main fMain;
	protected Controller fSelf;
	protected final FeedlyPreferences fPrefs = FeedlyPreferences.INSTANCE;
	/**
	 * Named after the runtime class, so each command logs under its own name.
	 */
	protected final Logger fLog = Logger.getLogger(getClass().getSimpleName());

	public void setMain(Main main) {
		fMain = main;
	}

	public void setSelf(Controller self) {
		fSelf = self;
	}

	/** the bridge of the window whose page called */
	public IBridge getBridge() {
		// The calling window serves as the bridge; null until setSelf.
		return fSelf;
	}

	public String getCommandName() {
		return getClass().getSimpleName();
	}

	protected void debug(String fmt, Object... args) {
		fLog.d(String.format(fmt, args));
	}

	/**
	 * The argument at index i, or def when it is missing or JSON null. Numbers are converted to
	 * the type of def (the bridge hands JSON numbers as Integer, Long or Double).
	 */
	@SuppressWarnings("unchecked")
	protected <T> T argAt(Object[] args, int i, T def) {
		if (args == null || i < 0 || i >= args.length) {
			return def;
		}
		Object o = args[i];
		// JSON null counts as missing: argAt([null], 0, 5) gives 5.
		if (o == null || o == JSONObject.NULL) {
			return def;
		}
		// With a null def nothing is converted and the raw value is returned.
		if (def != null && !def.getClass().isInstance(o)) {
			if (o instanceof Number) {
				Number n = (Number) o;
				if (def instanceof Integer) {
					// Narrowing truncates: 2.9 asked for with an Integer def gives 2.
					return (T) Integer.valueOf(n.intValue());
				} else if (def instanceof Long) {
					return (T) Long.valueOf(n.longValue());
				} else if (def instanceof Double) {
					return (T) Double.valueOf(n.doubleValue());
				} else if (def instanceof Float) {
					return (T) Float.valueOf(n.floatValue());
				}
			}
			if (def instanceof String) {
				// Any other value asked for with a String def becomes its text: 42 gives "42".
				return (T) String.valueOf(o);
			}
		}
		// Anything else is returned as is; the cast is unchecked, so a mismatch throws only where
		// the caller uses the value.
		return (T) o;
	}
}
