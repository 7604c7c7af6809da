package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.github.veltetor.horizontalpager.HorizontalPager;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.model.JsonEntry;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Viewer's commands and the article view they open, driven as the pages drive them. */
public class ArticleTest extends CommandsBase {

	@Test
	public void entryShowsArticle() throws Exception {
		open("center", "e1");
		assertTrue(visible(article));
		assertEquals("https://example.com/e1", article.getDocumentInfo().get("url"));
		assertEquals("Blog", article.getDocumentInfo().get("originTitle"));
		// each slot's page is the content the page gave under the slot's name
		int[] ids = { R.id.article, R.id.nextArticleView, R.id.prevArticleView, R.id.articleHeader };
		String[] slots = { "center", "next", "prev", "toolbar" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals("<i>" + slots[i] + "</i>", shadowOf(web(ids[i])).getLastLoadDataWithBaseURL().data);
		}
	}

	@Test
	public void anEntryIsASummaryOnlyWithoutFullContent() throws Exception {
		JsonEntry summaryOnly = new JsonEntry();
		summaryOnly.initWithJson(new JSONObject("{summary:{content:'short'}}"), null);
		assertTrue(summaryOnly.isSummary());
		JsonEntry full = new JsonEntry();
		full.initWithJson(new JSONObject("{summary:{content:'short'},content:{content:'all'}}"), null);
		assertFalse(full.isSummary());
	}

	@Test
	public void entryVideoBecomesPlayableFrame() throws Exception {
		open("center", "e1");
		article.onevent(new JSONObject("{target:'article$center', type:'entry', resourceId:'e2',"
				+ " html:'<video src=\"https://example.com/clip.mp4\"></video>'}"));
		idle();
		String js = shadowOf(web(R.id.article)).getLastEvaluatedJavascript();
		assertTrue(js, js.contains("videoClicked"));
	}

	@Test
	public void browserCommandLoadsPageInEmbeddedBrowser() throws Exception {
		call("Viewer", "browser", "[{href:'https://example.com/page'}, {}]");
		article = (ArticleController) WM.getByName("article");
		assertTrue(article.isBrowserVisible());
		assertEquals("https://example.com/page", browserUrl());
		// a second page gets its own data
		call("Viewer", "browser", "[{href:'https://example.com/other', title:'Other'}, {}]");
		assertEquals("Other", article.getMainJson().optString("title"));
	}

	@Test
	public void browserCommandOpensCustomTabOrFallback() throws Exception {
		pref(FeedlyPreferences.KEY_OPEN_BROWSER_DIRECTLY, true);
		pref(FeedlyPreferences.KEY_CUSTOM_TABS, true);
		call("Viewer", "browser", "[{href:'https://example.com/p'}, {}]");
		Intent fallback = started();
		assertEquals(Intent.ACTION_VIEW, fallback.getAction());
		assertFalse(fallback.hasExtra("android.support.customtabs.extra.SESSION"));

		ResolveInfo tabs = new ResolveInfo();
		tabs.serviceInfo = new ServiceInfo();
		tabs.serviceInfo.packageName = "org.example.browser";
		tabs.serviceInfo.name = "Tabs";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(CustomTabActivityHelper.ACTION_CUSTOM_TABS_CONNECTION), tabs);
		call("Viewer", "browser", "[{href:'https://example.com/p'}, {}]");
		Intent tab = started();
		assertEquals("org.example.browser", tab.getPackage());
		assertEquals("https://example.com/p", tab.getDataString());
		Bundle button = tab.getBundleExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE");
		PendingIntent share = button.getParcelable("android.support.customtabs.customaction.PENDING_INTENT");
		assertEquals(ShareBroadcastReceiver.class.getName(), shadowOf(share).getSavedIntent().getComponent().getClassName());

		// the browser hands the shown page to the Share button
		new ShareBroadcastReceiver().onReceive(main, new Intent().setData(tab.getData()));
		Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://example.com/p", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void popupOpensAndCloses() throws Exception {
		call("Viewer", "showPopup", "[{html:'<p>Hello</p>'}]");
		Controller popup = main.peek();
		assertTrue(popup instanceof PopupController);
		assertTrue(visible(popup));
		call("Viewer", "closePopup", "[{name:'popup'}]");
		assertFalse(popup.isShown());
		// shown again, it closes by name and by Back as the first time
		call("Viewer", "showPopup", "[{html:'<p>Again</p>'}]");
		assertSame(popup, main.peek());
		call("Viewer", "closePopup", "[{name:'popup'}]");
		assertFalse(popup.isShown());
		call("Viewer", "showPopup", "[{html:'<p>Back</p>'}]");
		main.onBackPressed();
		idle();
		assertFalse(popup.isShown());
	}

	@Test
	public void signErrorAndMessage() throws Exception {
		for (String kind : new String[] { "sign", "error", "message" }) {
			call("Viewer", kind, "[{html:'<b>" + kind + " text</b>', duration:500}]");
			WebView sign = (WebView) main.top().findViewWithTag(Sign.TAG);
			assertTrue(shadowOf(sign).getLastLoadDataWithBaseURL().data.contains(kind + " text"));
			idleFor(600);
			assertNull(main.top().findViewWithTag(Sign.TAG));
		}
	}

	@Test
	public void preferencesOpenWithRequestCode1() throws Exception {
		call("Viewer", "showPreferences", "[]");
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		idleFor(300);
		ShadowActivity.IntentForResult prefs = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Prefs.class.getName(), prefs.intent.getComponent().getClassName());
		assertEquals(1, prefs.requestCode);
	}

	/**
	 * A finger dragged across the pager from x0 to x1, as Android hands it on when the page under
	 * the finger takes the touch: the pager sees each event first, and once it takes the drag over
	 * it gets the rest. Then the pager's frames run.
	 */
	void swipe(int x0, int x1) {
		HorizontalPager pager = article.fPager;
		long t = SystemClock.uptimeMillis();
		boolean dragging = false;
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, x0 + (x1 - x0) * Math.min(i, 10) / 10, 100, 0);
			if (dragging) {
				pager.onTouchEvent(e);
			} else {
				dragging = pager.onInterceptTouchEvent(e);
			}
		}
		for (int i = 0; i < 100; i++) {
			idleFor(10);
			pager.computeScroll();
		}
	}

	@Test
	public void swipeToNextAndPrevArticle() throws Exception {
		open("center", "e1");
		open("next", "e2");
		swipe(300, 20);
		assertEquals("e2", article.getDocumentInfo().get("resourceId"));
		assertEquals(1, article.fPager.getCurrentScreen());
		swipe(20, 300);
		assertEquals("e1", article.getDocumentInfo().get("resourceId"));
	}

	@Test
	public void tappedLinkOpensEmbeddedBrowserOrOutside() throws Exception {
		open("center", "e1");
		WebView center = web(R.id.article);
		assertTrue(article.new ArticleWVClient().shouldOverrideUrlLoading(center, "https://example.com/link"));
		idle();
		assertEquals("https://example.com/link", browserUrl());
		pref(FeedlyPreferences.KEY_OPEN_BROWSER_DIRECTLY, true);
		article.new ArticleWVClient().shouldOverrideUrlLoading(center, "https://example.com/out");
		assertEquals("https://example.com/out", started().getDataString());
	}

	@Test
	public void backGoesThroughBrowserHistoryThenToArticle() throws Exception {
		open("center", "e1");
		article.onevent(new JSONObject("{type:'click', url:'https://example.com/1'}"));
		article.onevent(new JSONObject("{type:'click', url:'https://example.com/2'}"));
		assertTrue(article.hardwareButtonPressed("back"));
		assertEquals("https://example.com/1", browserUrl());
		assertTrue(article.hardwareButtonPressed("back"));
		assertFalse(article.isBrowserVisible());
	}

	@Test
	public void pinchClosesArticle() throws Exception {
		open("center", "e1");
		assertTrue(article.new PagerListener().onUnzoomedPinch());
		assertTrue(article.isShown());
		idleFor(1000);
		assertFalse(article.isShown());
	}

	@Test
	public void preferenceChangesReachPager() throws Exception {
		open("center", "e1");
		assertTrue(article.fPager.isEnabled());
		pref(FeedlyPreferences.KEY_ARTICLE_SWIPE, false);
		assertFalse(article.fPager.isEnabled());
	}

	@Test
	public void pauseReachesArticleWebViews() throws Exception {
		open("center", "e1");
		article.onevent(new JSONObject("{type:'click', url:'https://example.com/1'}"));
		activity.pause();
		assertTrue(shadowOf(web(R.id.article)).wasOnPauseCalled());
		assertTrue(shadowOf(web(R.id.nextArticleView)).wasOnPauseCalled());
		assertTrue(shadowOf(article.fBrowser.fBrowserView).wasOnPauseCalled());
	}

	@Test
	public void contextMenuOnEveryArticleView() throws Exception {
		open("center", "e1");
		for (int id : new int[] { R.id.article, R.id.prevArticleView, R.id.nextArticleView }) {
			View v = web(id);
			assertNotNull(shadowOf(v).getOnCreateContextMenuListener());
		}
	}
}
