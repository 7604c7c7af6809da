/*
 * Opens entry e1 in the center view, sends the article view the toolbar's "sel" events and checks
 * what each share action produced. Depending on the action, that is a started intent, the
 * clipboard, a Sign message, an app event for the main page, or the full Twitter sign-in and
 * compose round trip through TwitterAuth. select opens the article only when none is open yet, so
 * one test can select several times on the same article. URL is e1's link and "Title e1" its title
 * in the base class's data.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.welvavia.feedly.action.PostToTwitterAction;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The article toolbar's share actions: {type:"sel", sel:"actionFeedly...:"} on the article view. */
public class ShareTest extends CommandsBase {

	/**
	 * The link of entry e1 that every share action sends.
	 */
	static final String URL = "https://example.com/e1";

	void select(String sel) throws Exception {
		if (article == null) {
			open("center", "e1");
		}
		article.onevent(new JSONObject("{type:'sel', sel:'" + sel + "'}"));
		idle();
	}

	/**
	 * Returns "" when no Sign is shown, so contains() checks fail without a null pointer.
	 */
	String signText() {
		WebView sign = (WebView) main.top().findViewWithTag(Sign.TAG);
		return sign == null ? "" : shadowOf(sign).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void shareSheet() throws Exception {
		select("actionFeedlyShare:");
		// A chooser wrapping a send intent whose text is the title followed by the link.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title e1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Title e1 " + URL, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copyLink() throws Exception {
		select("actionFeedlyCopyURL:");
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(URL, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(signText().contains("copied"));
	}

	@Test
	public void mail() throws Exception {
		select("actionFeedlyMail:");
		Intent send = started();
		// Mail goes out as HTML, with the link somewhere in the body.
		assertEquals("text/html", send.getType());
		assertEquals("Title e1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(URL));
	}

	@Test
	public void openInBrowser() throws Exception {
		select("actionFeedlyOpenArticleInSafari:");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(URL, view.getDataString());
	}

	@Test
	public void twitterSignsInWith1234ThenComposes() throws Exception {
		// With no Twitter account signed in, the action starts TwitterAuth for a result with
		// request code 1234; it does so asynchronously, hence the wait.
		select("actionFeedlyTwitter:");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TwitterAuth.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(1234, auth.requestCode);
		// "reader" signs in on the authorize page; TwitterAuth takes the callback and ends with 25
		outside.addAccount("reader", "pw");
		// The authorize URL from the "url" extra plus the credentials; redirects are not followed,
		// so the Location header holds the callback URL instead of fetching it.
		HttpURLConnection signIn = (HttpURLConnection) new java.net.URL(auth.intent.getStringExtra("url")
				+ "&username=reader&password=pw").openConnection();
		signIn.setInstanceFollowRedirects(false);
		final TwitterAuth a = Robolectric.buildActivity(TwitterAuth.class, auth.intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.authWebView);
		// The callback is handed to TwitterAuth's client, which ends the activity once its
		// asynchronous work is done.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// the article view posts again: the window shows the signed-in user with the article's tweet
		shadowOf(main).receiveResult(auth.intent, shadowOf(a).getResultCode(), null);
		idle();
		// The result makes the article run its Twitter post again, and this time a
		// TwitterController opens.
		assertTrue(article.getRunner().lastAction() instanceof PostToTwitterAction);
		final WebView tweet = ((TwitterController) main.peek()).fWebView;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(tweet).getLastLoadDataWithBaseURL().data.contains("Logout");
			}
		});
		String html = shadowOf(tweet).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("reader</b>") && html.contains("Title e1 " + URL + "</div>"));
	}

	@Test
	public void facebookCancelledThenSharedAfterSignIn() throws Exception {
		call("Application", "setBadgeNumber", "[0]"); // the page's Application command registers the login callback
		select("actionFeedlyFacebook:");
		// No Facebook token is set, so the login is reported as cancelled and nothing is started.
		assertTrue(page.appEvent("facebook.login.full").optBoolean("cancelled"));
		assertNull(started());

		// Cleared so appEvent reads the second login's event.
		page.appEvents.clear();
		article.onevent(new JSONObject("{type:'sel', sel:'actionFeedlyFacebook:'}"));
		// The token is set after the selection but before the idle, so the pending login finishes
		// with it.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user")); // the user signs in
		idle();
		assertEquals("fb-token", page.appEvent("facebook.login.full").getString("auth"));
		Intent share = started();
		assertEquals("www.facebook.com", share.getData().getHost());
		// The share then opens facebook.com with the article link in the u parameter.
		assertEquals(URL, share.getData().getQueryParameter("u"));
	}

	@Test
	public void messenger() throws Exception {
		select("actionFeedlyFacebookMessenger:");
		Intent send = started();
		// Messenger is targeted by its package name, with the link as plain text.
		assertEquals("com.facebook.orca", send.getPackage());
		assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void closedNetworkAppMissing() throws Exception {
		// With activity checking on, starting an intent that nothing resolves fails, so the app
		// reports the network's app as not installed in a Sign.
		shadowOf(main.getApplication()).checkActivities(true);
		select("actionFeedlyGooglePlus:");
		assertNull(started());
		assertTrue(signText(), signText().contains("not installed"));
	}

	@Test
	public void readerOperationGoesToMainPage() throws Exception {
		select("actionFeedlySave:");
		// Reader operations such as save are not handled natively; they go to the main page as a
		// feedly.action app event.
		JSONObject op = page.appEvent("feedly.action");
		assertEquals("save", op.getString("op"));
		assertEquals("e1", op.getString("resourceId"));
		assertEquals(URL, op.getString("url"));
	}
}
