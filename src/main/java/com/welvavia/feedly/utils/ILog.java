package com.welvavia.feedly.utils;

/**
 * A log taking String.format patterns.
 */
public interface ILog {

	/**
	 * Arguments go through String.format, so a literal % must be written %%.
	 */
	void info(String fmt, Object... args);

	void warn(String fmt, Object... args);

	void err(String fmt, Object... args);
}
