package com.welvavia.feedlyremotelib;

/**
 * The remote library's logger: the calls of com.welvavia.feedly.utils.Logger, switched by its own sEnabled.
 */
public class Logger extends com.welvavia.feedly.utils.Logger {

	/**
	 * Off by default; it switches every logger of the library at once.
	 */
	public static boolean sEnabled = false;

	protected Logger(String tag) {
		super(tag);
	}

	public static Logger getLogger(String tag) {
		// A new instance on every call.
		return new Logger(tag);
	}

	@Override
	protected boolean isEnabled() {
		return sEnabled;
	}
}
