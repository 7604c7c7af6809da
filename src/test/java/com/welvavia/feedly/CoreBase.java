package com.welvavia.feedly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts Main as Android does (with the background services bound) and plays the page's part:
 * it calls the bridge's JavaScript interface the way the page script does.
 */
public abstract class CoreBase {

	ActivityController<Main> activity;
	Main main;

	static void idle(long ms) {
		// Advances the paused main looper's clock by ms, so tasks posted with a delay of up to ms
		// run now.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Robolectric binds nothing by itself: Main's start binds these two services. */
	public static void bindServices() {
		// Fresh service instances on each call, so no playback or sync state carries over from an
		// earlier launch.
		bindServices(Robolectric.buildService(SyncService.class).create().get(),
				Robolectric.buildService(AudioService.class).create().get());
	}

	static void bindServices(SyncService sync, AudioService audio) {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric answers a bindService for this intent with the given binder; without it
		// Main's start binds to nothing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SyncService.class),
				new ComponentName(app, SyncService.class), sync.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/** sets Main's initial.controller meta-data */
	static void initialController(String value) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The initial.controller value is matched to Main by the activity's class name.
		for (ActivityInfo ai : pi.activities) {
			if (ai.name.endsWith(".Main")) {
				ai.metaData.putString("initial.controller", value);
			}
		}
	}

	Main launch() {
		return launch(null);
	}

	/** launches Main (with the given intent, if any) and lets the looper run until the main window is up */
	Main launch(Intent intent) {
		bindServices();
		activity = Robolectric.buildActivity(Main.class, intent).setup();
		main = activity.get();
		// 300 ms covers the delayed step after the splash, after which the root controller exists.
		idle(300);
		return main;
	}

	@After
	public void tearDown() {
		// Skips a second pause, stop and destroy when the test has already ended the activity.
		if (activity != null && !main.isDestroyed()) {
			activity.pause().stop().destroy();
		}
		// WM's windows are reached through static lookups, so they would otherwise reach into the
		// next test.
		WM.destroy();
	}

	static ShadowWebView web(Controller c) {
		return shadowOf(c.getWebView());
	}

	/** what the page script does: $B.call(id, method, args) */
	static void call(WebView web, String id, String method, String json) throws Exception {
		Object entry = shadowOf(web).getJavascriptInterface(templates.INTERFACE);
		// Looked up by name because the registered object's class is whatever the bridge put under
		// templates.INTERFACE.
		Method m = entry.getClass().getMethod("js2java", String.class, String.class, String.class);
		m.invoke(entry, id, method, json);
	}

	/** the page has loaded: the bridge is set up 2 s later */
	static void pageFinished(Controller c) {
		WebView w = c.getWebView();
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
		// 2100 ms is the 2 s bridge delay plus 100 ms of margin.
		idle(2100);
	}

	static String lastJS(Controller c) {
		return web(c).getLastEvaluatedJavascript();
	}
}
