package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Names shared by the library and its users: the local broadcast that carries every result, the
 * session the app stores, and the mapping of errors to status codes.
 */
public class RemoteViewUtils {
	private static final Logger sLog = Logger.getLogger("rview.utils");

	/** action of every result broadcast; its category is the download category */
	public static final String INTENT_REMOTE_DATA = "com.welvavia.feedlyremotelib.REMOTE_DATA";
	/** the IRemoteViewMessage of a result */
	public static final String INTENT_EXTRA_MSG = "com.welvavia.feedlyremotelib.MSG";
	/** the caller's extra, handed back with the result */
	public static final String INTENT_EXTRA_EXTRA = "com.welvavia.feedlyremotelib.EXTRA";

	/**
	 * True from API 11 on.
	 */
	public static final boolean sIsApi11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/** keys of the session in the app's default shared preferences, written by FeedlyPreferences */
	public static final String SESSION_KEY_ID = "session.feedlyId", SESSION_KEY_REFRESH_TOKEN = "session.refreshToken",
			SESSION_KEY_ACCESS_TOKEN = "session.accessToken", SESSION_KEY_EXPIRATION = "session.expirationTime",
			SESSION_KEY_PROVIDER = "session.provider";
	/** notified by the app each time it stores or clears the session */
	public static final Uri SESSION_URI = Uri.parse("content://com.welvavia.feedly.session/session");

	/**
	 * @return the session the app stored, or null when signed out
	 */
	public static SessionInfo getSession(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The presence of the access token alone decides whether a session exists.
		if (!prefs.contains(SESSION_KEY_ACCESS_TOKEN)) {
			return null;
		}
		// Keys that are missing give null, and 0 for the expiry.
		return new SessionInfo(prefs.getString(SESSION_KEY_ID, null), prefs.getString(SESSION_KEY_REFRESH_TOKEN, null),
				prefs.getString(SESSION_KEY_ACCESS_TOKEN, null), prefs.getLong(SESSION_KEY_EXPIRATION, 0),
				prefs.getString(SESSION_KEY_PROVIDER, null));
	}

	/**
	 * @return 2 when the server refused the credentials (401, 403), else 1
	 */
	public static byte remoteErrorType(Exception e, String downloadCategory, String what) {
		// Every error is logged here before it is mapped.
		sLog.w("rview[", downloadCategory, "]: error for ", what, e);
		if (e instanceof HttpException) {
			int status = ((HttpException) e).getStatusCode();
			// 401 and 403 give 2, the authentication status of the messages; every other failure,
			// including other HTTP statuses, gives 1.
			if (status == 401 || status == 403) {
				return 2;
			}
		}
		return 1;
	}
}
