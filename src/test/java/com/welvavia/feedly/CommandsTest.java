package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welvavia.feedly.command.Application;
import com.welvavia.feedlyremotelib.RemoteViewUtils;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The app-level bridge commands, called as the page calls them. */
public class CommandsTest extends CommandsBase {

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(main);
	}

	String rootJs() {
		return shadowOf(main.getRootController().getWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void deviceHelpers() throws Exception {
		call("Application", "vibrate", "[120]");
		assertEquals(120, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void themeAndSettings() throws Exception {
		call("Application", "switchToNextTheme", "['white']");
		call("Application", "setContext", "['tab', 'saved']");
		assertEquals("black", prefs().getString(FeedlyPreferences.KEY_THEME, null));
		assertEquals("saved", Application.CONTEXT.get("tab"));
	}

	@Test
	public void readerSession() throws Exception {
		call("Application", "setSession",
				"[{feedlyId:'u1', feedlyRefreshToken:'r1', feedlyToken:'a1', feedlyExpirationTime:99, feedlyProvider:'google'}]");
		assertEquals("a1", prefs().getString(RemoteViewUtils.SESSION_KEY_ACCESS_TOKEN, null));
		call("Application", "clearSession", "[]");
		assertNull(prefs().getString(RemoteViewUtils.SESSION_KEY_ACCESS_TOKEN, null));
	}

	@Test
	public void googleSignInCancelled() throws Exception {
		call("Application", "askGoogleLogin", "[]");
		ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(rootJs(), rootJs().contains("google.login.full"));
	}

	@Test
	public void twitterSignInOpensAuthorization() throws Exception {
		call("Application", "askTwitterLogin", "[]");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2345, auth.requestCode);
		assertEquals(TwitterAuth.class.getName(), auth.intent.getComponent().getClassName());
		assertTrue(auth.intent.getStringExtra("url").startsWith(outside.base()));
	}

	@Test
	public void facebookSignInEndsCancelled() throws Exception {
		call("Application", "askFacebookLogin", "[]");
		idle();
		assertTrue(page.appEvent("facebook.login.full").optBoolean("cancelled"));
	}

	@Test
	public void appStore() throws Exception {
		call("Application", "openAppStore", "['com.example.app']");
		assertEquals("https://play.google.com/store/apps/details?id=com.example.app", started().getDataString());
		shadowOf(main.getPackageManager()).installPackage(pkg("com.android.vending"));
		call("Application", "openAppStore", "['com.example.app']");
		assertEquals("market://details?id=com.example.app", started().getDataString());
	}

	static android.content.pm.PackageInfo pkg(String name) {
		android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
		p.packageName = name;
		return p;
	}

	@Test
	public void mail() throws Exception {
		prefs().edit().putString("feedly_mail_cc", "me@example.com").commit();
		call("Application", "composeMail", "[{to:['a@example.com'], subject:'Hi', body:'<b>Read</b><img src=x>', ishtml:true}]");
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("a@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("me@example.com", send.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals("Read", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
	}

	@Test
	public void homeScreenShortcut() throws Exception {
		call("Application", "createShortcut", "[{url:'feedly://tag/tech', label:'Tech', icon:'android_share'}]");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(main.getApplication()).getBroadcastIntents().isEmpty();
			}
		});
		Intent install = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals("Tech", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("feedly://tag/tech", shortcut.getStringExtra("com.welvavia.feedly.feedly_start"));
	}

	@Test
	public void clearCaches() throws Exception {
		call("Application", "clearCaches", "[]");
		assertTrue(page.cachesCleared);
	}

	@Test
	public void sharedStorage() throws Exception {
		call("SharedStorage", "store", "[{key:'k1', value:'v1'}]");
		call("SharedStorage", "store", "[{key:'k2', value:'v2'}]");
		call("SharedStorage", "askLoad", "[{key:'k1'}]");
		assertTrue(rootJs(), rootJs().contains("\"ssLoad\"") && rootJs().contains("\"v1\""));
		call("SharedStorage", "remove", "[{key:'k2'}]");
		call("SharedStorage", "askLoadMultiple", "['k1', 'k2']");
		JSONObject values = new JSONObject(rootJs().substring(rootJs().indexOf('{'), rootJs().lastIndexOf('}') + 1))
				.getJSONObject("values");
		assertEquals("v1", values.getString("k1"));
		assertTrue(values.isNull("k2"));
	}

	@Test
	public void resolveVideoForPage() throws Exception {
		call("Services", "askResolveVideoId", "['https://www.youtube.com/watch?v=abcdefghijk', 'onVideo', 'r7']");
		assertEquals("onVideo", page.calls.get(0));
		JSONObject video = (JSONObject) page.calls.get(1);
		assertEquals("abcdefghijk", video.getString("videoId"));
		assertEquals("r7", video.getString("refID"));
		assertTrue(video.getString("innerHTML").length() > 0);
	}

	@Test
	public void analyticsHits() throws Exception {
		call("Tracker", "initWith", "['UA-1-1', 60, 50]");
		call("Tracker", "trackEvent", "['article', 'share', 'mail', 3]");
		call("Tracker", "trackPageView", "['/main']");
		Tracker t = GoogleAnalytics.getInstance(main).trackers.get(GoogleAnalytics.getInstance(main).trackers.size() - 1);
		Map<String, String> event = t.hits.get(0);
		assertEquals("UA-1-1", event.get("&tid"));
		assertEquals("share", event.get("&ea"));
		assertEquals("3", event.get("&ev"));
		assertEquals("/main", t.hits.get(1).get("&cd"));
		// a sample rate out of range falls back to the default
		call("Tracker", "initWith", "['UA-1-1', 60, 500]");
		call("Tracker", "trackPageView", "['/main']");
		t = GoogleAnalytics.getInstance(main).trackers.get(GoogleAnalytics.getInstance(main).trackers.size() - 1);
		assertEquals("100.0", t.hits.get(0).get("&sf"));
	}

	@Test
	public void keyboardHideWithoutFocusStaysHidden() throws Exception {
		main.getWindow().getDecorView().clearFocus();
		assertNull(main.getCurrentFocus());
		call("Application", "keyboard", "['hide']");
		assertFalse(shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
