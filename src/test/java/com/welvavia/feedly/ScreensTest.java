/*
 * Builds TwitterAuth and Prefs on their own with Robolectric, with no Main and no bound services.
 * TwitterAuth loads the URL from its "url" extra into authWebView and ends when its WebViewClient
 * meets the callback. Prefs shows checkbox preferences stored under the keys that
 * FeedlyPreferences reads.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's other activities: the Twitter sign-in and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void theTwitterSignInLoadsItsUrlAndEndsOnAnIncompleteCallback() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterAuth.class);
		// The authorize URL reaches the activity only through this extra.
		intent.putExtra("url", "http://127.0.0.1/oauth/authorize?oauth_token=r");
		TwitterAuth auth = Robolectric.buildActivity(TwitterAuth.class, intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.authWebView);
		assertEquals("http://127.0.0.1/oauth/authorize?oauth_token=r", shadowOf(web).getLastLoadedUrl());
		// The callback carries denied instead of a verifier: the client takes the navigation over
		// (returns true) and finishes the activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://www.reader.example/oauth/twitter?denied=r"));
		assertTrue(auth.isFinishing());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theSettingsScreenEditsTheKeysThePreferencesRead() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		CheckBoxPreference pull = (CheckBoxPreference) prefs.findPreference("feedly_pull_to_close");
		assertNotNull(pull);
		// FeedlyPreferences is pointed at the SharedPreferences the screen writes, so a toggle
		// must show up in isPullToCloseEnabled.
		FeedlyPreferences.INSTANCE.setSharedPreferences(pull.getSharedPreferences());
		assertEquals(pull.isChecked(), FeedlyPreferences.INSTANCE.isPullToCloseEnabled());
		pull.setChecked(!pull.isChecked());
		assertEquals(pull.isChecked(), FeedlyPreferences.INSTANCE.isPullToCloseEnabled());
		assertNotNull(prefs.findPreference("feedly_volume_navigation"));
	}
}
