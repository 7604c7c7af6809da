/*
 * Keeps the app's settings in one SharedPreferences store, reached through the single INSTANCE and
 * opened lazily from the static context. Reads fall back to the given default while no store is
 * available. Writes go through editor() and done(): a single change commits at once, while between
 * edit() and commit() all changes gather in one editor. Changes are forwarded to registered
 * listeners unless silent updates are on. push() turns the stored settings into the JSON a page
 * receives, and session writes also notify the session content URI.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welvavia.feedly.utils.Json;
import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.SessionInfo;

import org.json.JSONObject;
import org.scribe.model.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's settings, over the default SharedPreferences. The user's settings are the feedly_*
 * keys (the Prefs screen edits them; the page gets them in MAIN and on each change); the session,
 * Twitter and page settings are stored beside them.
 */
public class FeedlyPreferences {

	/**
	 * One shared object for the process; Controller reaches it through its fPrefs field.
	 */
	public static final FeedlyPreferences INSTANCE = new FeedlyPreferences();

	public static final String KEY_VOLUME_NAVIGATION = "feedly_volume_navigation";
	public static final String KEY_NAVIGATION_SWIPE = "feedly_navigation_swipe";
	public static final String KEY_PULL_TO_CLOSE = "feedly_pull_to_close";
	public static final String KEY_ARTICLE_SWIPE = "feedly_article_swipe";
	public static final String KEY_BROWSER_SWIPE = "feedly_browser_swipe";
	public static final String KEY_TAP_EDGE = "feedly_tap_edge";
	public static final String KEY_OPEN_BROWSER_DIRECTLY = "feedly_open_browser_directly";
	public static final String KEY_CUSTOM_TABS = "feedly_custom_tabs";
	public static final String KEY_DOUBLE_TAP_CLOSE = "feedly_double_tap_close";
	public static final String KEY_THEME = "feedly_theme";
	public static final String KEY_INSTAPAPER_USER = "feedly_instapaper_user";
	public static final String KEY_INSTAPAPER_PASSWORD = "feedly_instapaper_password";
	static final String KEY_USER_SETTING = "user.";
	static final String KEY_TWITTER_USER = "twitter.user";
	static final String KEY_TWITTER_TOKEN = "twitter.token.";
	static final String KEY_TWITTER_SECRET = "twitter.secret.";

	/**
	 * Set through the static setters below; prefs() cannot open the default store until sContext
	 * is set, and push() leaves out version or density while the other two are null.
	 */
	static Context sContext;
	static PackageInfo sPackageInfo;
	static DisplayMetrics sDisplayMetrics;

	private SharedPreferences fShared;
	private SharedPreferences.Editor fEditor;
	private Main fMain;
	private boolean fSilent;
	/**
	 * Insets in the order top, left, right, bottom, matching the indices push() reads; all zero
	 * until setWindowInsets is called.
	 */
	private int[] fInsets = new int[4];
	private final List<SharedPreferences.OnSharedPreferenceChangeListener> fListeners =
			new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();

	/** hands changes on to the registered listeners, unless updates are silent */
	private final SharedPreferences.OnSharedPreferenceChangeListener fForward =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// While silent, changes are still written but no listener hears of them;
			// setSilentUpdates returns the old flag so a caller can restore it.
			if (fSilent) {
				return;
			}
			// Iterates a copy so a listener may register or unregister during the callback without
			// disturbing the loop.
			for (SharedPreferences.OnSharedPreferenceChangeListener l
					: new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>(fListeners)) {
				l.onSharedPreferenceChanged(prefs, key);
			}
		}
	};

	public static void setContext(Context context) {
		sContext = context;
	}

	public static void setPackageInfo(PackageInfo info) {
		sPackageInfo = info;
	}

	public static void setDisplayMetrics(DisplayMetrics metrics) {
		sDisplayMetrics = metrics;
	}

	public synchronized void setSharedPreferences(SharedPreferences prefs) {
		// Moves the forwarder from the old store to the new one, so changes made to the old store
		// no longer reach listeners.
		if (fShared != null && fShared != prefs) {
			fShared.unregisterOnSharedPreferenceChangeListener(fForward);
		}
		fShared = prefs;
		fShared.registerOnSharedPreferenceChangeListener(fForward);
	}

	synchronized SharedPreferences prefs() {
		// Opens the default store on first use; returns null while no store was set and no context
		// is known, which get() answers with the default.
		if (fShared == null && sContext != null) {
			setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(sContext));
		}
		return fShared;
	}

	public void setMain(Main main) {
		fMain = main;
	}

	/** the activity, for messages shown from anywhere (Sign) */
	Main getMain() {
		return fMain;
	}

	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Called for its side effect: opening the store registers fForward, without which this
		// listener would never be called.
		prefs();
		// The same listener added twice is kept once.
		if (!fListeners.contains(listener)) {
			fListeners.add(listener);
		}
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		fListeners.remove(listener);
	}

	/** @return the previous value */
	public boolean setSilentUpdates(boolean silent) {
		boolean old = fSilent;
		fSilent = silent;
		return old;
	}

	public void setWindowInsets(int top, int left, int right, int bottom) {
		fInsets = new int[] { top, left, right, bottom };
	}

	//-------------------------------------------------------------------------
	// writing: single changes are applied at once; edit() ... commit() batches them
	//-------------------------------------------------------------------------

	public synchronized void edit() {
		// Starts a batch: until commit(), editor() hands out this one editor and done() leaves it
		// uncommitted; a second edit() before commit() replaces the editor, and the first one's
		// changes are never committed.
		fEditor = prefs().edit();
	}

	public synchronized void commit() {
		if (fEditor != null) {
			// Writes synchronously and closes the batch; with no batch open this does nothing.
			fEditor.commit();
			fEditor = null;
		}
	}

	synchronized SharedPreferences.Editor editor() {
		return fEditor != null ? fEditor : prefs().edit();
	}

	synchronized void done(SharedPreferences.Editor editor) {
		// Only an editor from outside the batch is committed here; the batch editor waits for
		// commit().
		if (editor != fEditor) {
			editor.commit();
		}
	}

	void putString(String key, String value) {
		SharedPreferences.Editor e = editor();
		// A null value removes the key, so setTheme(null) or setUserSetting(path, null) clears the
		// stored value.
		if (value == null) {
			e.remove(key);
		} else {
			e.putString(key, value);
		}
		done(e);
	}

	//-------------------------------------------------------------------------
	// user settings
	//-------------------------------------------------------------------------

	boolean get(String key, boolean def) {
		SharedPreferences p = prefs();
		// With no store, the default comes back unchanged instead of failing.
		return p == null ? def : p.getBoolean(key, def);
	}

	String get(String key, String def) {
		SharedPreferences p = prefs();
		return p == null ? def : p.getString(key, def);
	}

	public boolean isVolumeUpDownNavigationEnabled() {
		return get(KEY_VOLUME_NAVIGATION, false);
	}

	public boolean isNavigationSwipe() {
		return get(KEY_NAVIGATION_SWIPE, false);
	}

	public boolean isPullToCloseEnabled() {
		return get(KEY_PULL_TO_CLOSE, true);
	}

	public boolean isArticleToAricleSwipeEnabled() {
		return get(KEY_ARTICLE_SWIPE, true);
	}

	public boolean isArticleBrowserSwipeEnabled() {
		return get(KEY_BROWSER_SWIPE, true);
	}

	public boolean isTapEdgeNextPrevEnabled() {
		return get(KEY_TAP_EDGE, false);
	}

	public boolean isOpenBrowserDirectly() {
		return get(KEY_OPEN_BROWSER_DIRECTLY, false);
	}

	public boolean useChromeCustomTabs() {
		return get(KEY_CUSTOM_TABS, false);
	}

	public boolean isDoubleTapToCloseEnabled() {
		return get(KEY_DOUBLE_TAP_CLOSE, false);
	}

	public String getInstapaperUser() {
		return get(KEY_INSTAPAPER_USER, "");
	}

	public String getInstapaperPassword() {
		return get(KEY_INSTAPAPER_PASSWORD, "");
	}

	public void setTheme(String theme) {
		putString(KEY_THEME, theme);
	}

	/** a value the page keeps for itself, e.g. the tab it was on */
	public void setUserSetting(String path, String value) {
		// Stored as user.<path>, for example user.tab for path tab, which push() sends back to the
		// page.
		putString(KEY_USER_SETTING + path, value);
	}

	/** stores the page's settings: booleans, numbers and strings under their own keys */
	public void updateSettings(JSONObject settings) {
		SharedPreferences.Editor e = editor();
		// Each value is stored by its runtime type: Boolean as a boolean, Integer as an int, any
		// other Number as a long, JSONObject.NULL as a removal and anything else as its string.
		for (Iterator<String> it = settings.keys(); it.hasNext();) {
			String key = it.next();
			Object v = settings.opt(key);
			if (v instanceof Boolean) {
				e.putBoolean(key, (Boolean) v);
			} else if (v instanceof Integer) {
				e.putInt(key, (Integer) v);
			} else if (v instanceof Number) {
				// The long conversion drops any fraction, so 2.7 is stored as 2.
				e.putLong(key, ((Number) v).longValue());
			} else if (v == null || v == JSONObject.NULL) {
				e.remove(key);
			} else {
				e.putString(key, v.toString());
			}
		}
		// One commit for all keys unless a batch is open.
		done(e);
	}

	/**
	 * Writes the settings a page gets: every feedly_* and user.* value, the window insets and,
	 * from level 1 on, the app version and screen density.
	 */
	public void push(JSONObject data, int level) {
		SharedPreferences p = prefs();
		if (p != null) {
			for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
				// Only feedly_ and user. keys go to the page; session and Twitter keys stay out.
				if (e.getKey().startsWith("feedly_") || e.getKey().startsWith(KEY_USER_SETTING)) {
					Json.put(data, e.getKey(), e.getValue());
				}
			}
		}
		JSONObject insets = new JSONObject();
		Json.put(insets, "top", fInsets[0]);
		Json.put(insets, "left", fInsets[1]);
		Json.put(insets, "right", fInsets[2]);
		Json.put(insets, "bottom", fInsets[3]);
		Json.put(data, "insets", insets);
		// Level 0 yields the stored settings plus insets; Controller.pushUserSettings passes 1,
		// which adds version and density when they are known.
		if (level >= 1) {
			if (sPackageInfo != null) {
				Json.put(data, "version", sPackageInfo.versionName);
			}
			if (sDisplayMetrics != null) {
				Json.put(data, "density", (double) sDisplayMetrics.density);
			}
		}
	}

	//-------------------------------------------------------------------------
	// session (read by the widget through RemoteViewUtils.getSession)
	//-------------------------------------------------------------------------

	public void setSession(SessionInfo session) {
		// All five session values go into one editor, so outside a batch they are committed
		// together.
		SharedPreferences.Editor e = editor();
		e.putString(RemoteViewUtils.SESSION_KEY_ID, session.getFeedlyId());
		e.putString(RemoteViewUtils.SESSION_KEY_REFRESH_TOKEN, session.getRefreshToken());
		e.putString(RemoteViewUtils.SESSION_KEY_ACCESS_TOKEN, session.getAccessToken());
		e.putLong(RemoteViewUtils.SESSION_KEY_EXPIRATION, session.getExpirationTime());
		e.putString(RemoteViewUtils.SESSION_KEY_PROVIDER, session.getProvider());
		done(e);
		// Tells observers of the session URI to read it again.
		notifySession();
	}

	public void clearSession() {
		SharedPreferences.Editor e = editor();
		e.remove(RemoteViewUtils.SESSION_KEY_ID);
		e.remove(RemoteViewUtils.SESSION_KEY_REFRESH_TOKEN);
		e.remove(RemoteViewUtils.SESSION_KEY_ACCESS_TOKEN);
		e.remove(RemoteViewUtils.SESSION_KEY_EXPIRATION);
		e.remove(RemoteViewUtils.SESSION_KEY_PROVIDER);
		done(e);
		notifySession();
	}

	void notifySession() {
		// Without a context nobody is notified and the change is only stored.
		if (sContext != null) {
			sContext.getContentResolver().notifyChange(RemoteViewUtils.SESSION_URI, null);
		}
	}

	//-------------------------------------------------------------------------
	// Twitter
	//-------------------------------------------------------------------------

	public String getTwitterUser() {
		return get(KEY_TWITTER_USER, null);
	}

	public void setTwitterUser(String user) {
		putString(KEY_TWITTER_USER, user);
	}

	/** the access token stored for the user, null when there is none */
	public Token getTwitterAccessToken(String user) {
		// Token and secret live under per-user keys such as twitter.token.<user>; a Token is built
		// only when both are present.
		String token = get(KEY_TWITTER_TOKEN + user, null);
		String secret = get(KEY_TWITTER_SECRET + user, null);
		return token == null || secret == null ? null : new Token(token, secret);
	}

	/** a null token clears the user's token */
	public void setTwitterAccessToken(Token token, String user) {
		// Token and secret are written by two putString calls, each committed on its own unless a
		// batch is open.
		putString(KEY_TWITTER_TOKEN + user, token == null ? null : token.getToken());
		putString(KEY_TWITTER_SECRET + user, token == null ? null : token.getSecret());
	}
}
