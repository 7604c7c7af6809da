package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics SDK's logger interface (the SDK is not served by any registry here).
 */
public interface Logger {
	void error(String message);

	void error(Exception exception);

	int getLogLevel();

	void info(String message);

	void setLogLevel(int logLevel);

	void verbose(String message);

	void warn(String message);
}
