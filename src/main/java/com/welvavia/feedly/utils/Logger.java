/*
 * Writes tagged lines to the Android log only while the process-wide sEnabled switch is on,
 * checked on every call. The level methods hand their parts to join, which concatenates them and
 * appends a trailing Throwable's stack trace. getILog adapts a logger to String.format-style ILog
 * calls, and consoleLog maps web view console levels to log priorities.
 */
package com.welvavia.feedly.utils;

import android.util.Log;
import android.webkit.ConsoleMessage;

/**
 * Tagged logger over android.util.Log. The level methods join their parts into one line;
 * a trailing Throwable is logged with its stack trace. Nothing is logged unless sEnabled.
 */
public class Logger {

	/**
	 * One static switch for every logger, off by default; subclasses may override isEnabled.
	 */
	public static boolean sEnabled = false;

	protected final String fTag;

	protected Logger(String tag) {
		fTag = tag;
	}

	public static Logger getLogger(String tag) {
		return new Logger(tag);
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getSimpleName());
	}

	public static ILog getILog(String tag) {
		final Logger log = getLogger(tag);
		return new ILog() {
			@Override
			public void info(String fmt, Object... args) {
				// Checking first skips the String.format cost while logging is off.
				if (log.isEnabled()) log.i(String.format(fmt, args));
			}

			@Override
			public void warn(String fmt, Object... args) {
				if (log.isEnabled()) log.w(String.format(fmt, args));
			}

			@Override
			public void err(String fmt, Object... args) {
				if (log.isEnabled()) log.e(String.format(fmt, args));
			}
		};
	}

	/** The switch this logger obeys. */
	protected boolean isEnabled() {
		return sEnabled;
	}

	public void v(Object... parts) {
		log(Log.VERBOSE, parts);
	}

	public void d(Object... parts) {
		log(Log.DEBUG, parts);
	}

	public void i(Object... parts) {
		log(Log.INFO, parts);
	}

	public void w(Object... parts) {
		log(Log.WARN, parts);
	}

	public void e(Object... parts) {
		log(Log.ERROR, parts);
	}

	public void consoleLog(ConsoleMessage cm) {
		if (!isEnabled() || cm == null) return;
		// ERROR, WARNING and DEBUG map to their own priorities; any other console level logs as
		// INFO.
		int level = Log.INFO;
		if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			level = Log.ERROR;
		} else if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
			level = Log.WARN;
		} else if (cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
			level = Log.DEBUG;
		}
		// Yields lines like "boom -- app.js:12".
		log(level, cm.message(), " -- ", cm.sourceId(), ":", cm.lineNumber());
	}

	/** Joins the parts; a trailing Throwable is appended with its stack trace. */
	static String join(Object... parts) {
		StringBuilder b = new StringBuilder();
		// Covers a null varargs array, as from v((Object[]) null).
		if (parts == null) return "null";
		int n = parts.length;
		Throwable t = null;
		// Only the last part is taken as a Throwable: w("x failed: ", ex) gives "x failed: ", a
		// newline, then the stack trace.
		if (n > 0 && parts[n - 1] instanceof Throwable) {
			t = (Throwable) parts[--n];
		}
		for (int i = 0; i < n; i++) {
			b.append(parts[i]);
		}
		if (t != null) {
			b.append('\n').append(Log.getStackTraceString(t));
		}
		return b.toString();
	}

	protected void log(int level, Object... parts) {
		// Checked before join, so parts are not concatenated while logging is off.
		if (!isEnabled()) return;
		Log.println(level, fTag, join(parts));
	}
}
