package com.welvavia.feedly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;


import com.facebook.AccessToken;
import com.welvavia.feedly.bridge.Bridge;
import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.streets.Tasker;
import com.welvavia.feedly.view.Web;

import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import local.services.ServicesServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Main as the app does, with the outside services on ServicesServer, and puts a page in
 * the main window's place: it calls commands through the bridge's page-facing entry and records
 * what the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CommandsBase {
	ActivityController<Main> activity;
	Main main;
	Page page;
	AudioService audio;
	ServicesServer outside;
	Bridge.Entry entry;

	public static class Page extends Controller {
		final List<JSONObject> events = new ArrayList<JSONObject>();
		final List<JSONObject> appEvents = new ArrayList<JSONObject>();
		final List<Object> calls = new ArrayList<Object>();
		boolean cachesCleared;

		@Override
		public void onevent(JSONObject evt) {
			events.add(evt);
		}

		@Override
		public void onappevent(JSONObject evt) {
			appEvents.add(evt);
		}

		@Override
		public void exec(String fn, Object arg) {
			calls.add(fn);
			calls.add(arg);
		}

		@Override
		public void clearAllWebViewCaches() {
			cachesCleared = true;
		}

		JSONObject appEvent(String type) {
			for (JSONObject e : appEvents) {
				if (type.equals(e.optString("type"))) {
					return e;
				}
			}
			return null;
		}
	}

	@Before
	public void startMain() throws Exception {
		outside = new ServicesServer(0);
		System.setProperty("feedly.services.base", outside.base());
		audio = Robolectric.buildService(AudioService.class).create().get();
		CoreBase.bindServices(Robolectric.buildService(SyncService.class).create().get(), audio);
		activity = Robolectric.buildActivity(Main.class).setup();
		main = activity.get();
		idleFor(500); // Main builds its main controller once laid out
		page = new Page();
		page.init("main", main);
		WM.setByName(page);
		entry = new TwoWayBridge(page, new WebView(main)).new Entry();
	}

	@After
	public void stop() {
		AccessToken.setCurrentAccessToken(null);
		outside.stop();
	}

	/** $B.call(id, method, args) of the page, then the lane the command runs on. */
	void call(String id, String method, String jsonArgs) throws Exception {
		entry.js2java(id, method, jsonArgs);
		for (String lane : new String[] { "background", "tracker" }) {
			Tasker.getInstance(lane, 1).pool().submit(new Runnable() {
				public void run() {
				}
			}).get();
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (pool threads post to it), 5 s at most. */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}

	Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	boolean visible(Controller c) {
		return c.isShown() && c.fContentView.getParent() != null && c.fContentView.getVisibility() == View.VISIBLE;
	}

	static final String ENTRY = "{target:'article$%s', type:'entry', resourceId:'%s', html:'<p>%s</p>',"
			+ " json:{title:'Title %s', alternate:[{href:'https://example.com/%s'}], origin:{title:'Blog'}}}";

	ArticleController article;

	/** Viewer.entry, then the entry page's content for the given slot. */
	ArticleController open(String slot, String id) throws Exception {
		if (article == null) {
			call("Viewer", "entry", "[{center:'<i>center</i>', next:'<i>next</i>', prev:'<i>prev</i>',"
					+ " toolbar:'<i>toolbar</i>'}, {}]");
			article = (ArticleController) WM.getByName("article");
		}
		article.onevent(new JSONObject(String.format(ENTRY, slot, id, id, id, id)));
		idle();
		return article;
	}

	Web web(int id) {
		return (Web) article.findViewById(id);
	}

	String browserUrl() {
		return shadowOf(article.fBrowser.fBrowserView).getLastLoadedUrl();
	}

	void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(key, value).commit();
		idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
