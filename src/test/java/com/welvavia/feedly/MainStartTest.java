/*
 * Drives Main through Robolectric, mostly via CoreBase.launch, and checks how the activity starts
 * and how it relays back, search, volume keys, rotation, lifecycle, intents, activity results,
 * permission answers and setting changes to its windows. Windows are found through WM by name and
 * through Main's peek and getRootController. The page side is simulated: CoreBase.call invokes the
 * bridge as page script would, and results are read from the last JavaScript a window's WebView
 * evaluated. Timing rests on idling the main looper: launch idles 300 ms for the start, and
 * pageFinished idles 2100 ms so the delayed bridge setup runs.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.IObserver;
import com.welvavia.feedly.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Main's start and the activity's callbacks as the windows see them. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest extends CoreBase {

	/** a window that records what the activity tells it */
	public static class Probe extends Controller {
		/**
		 * Names of the callbacks the activity delivered, in arrival order, so a test can check
		 * whether and when a window that is not on screen was reached.
		 */
		final List<String> calls = new ArrayList<String>();

		/**
		 * Width and height are ignored; only the fact of the call is recorded.
		 */
		@Override
		public void onRotate(int w, int h) {
			calls.add("rotate");
		}

		@Override
		protected void onActivityResult(int request, int result, Intent data) {
			// Both codes go into one string so a test compares a single value, e.g. "result 4321
			// 25".
			calls.add("result " + request + " " + result);
		}
	}

	@Test
	public void launchShowsTheSplashThenTheMainPageWithItsBridge() {
		launch();
		MainController root = main.getRootController();
		assertNotNull(root);
		// The root controller is registered in WM under the name "main" and is also the top of
		// Main's stack.
		assertSame(root, WM.getByName("main"));
		assertSame(root, main.peek());
		// The splash is still up because nothing has sent presentView yet; compare
		// thePagesPresentViewTakesTheSplashAway.
		assertNotNull(main.top().findViewById(R.id.splashFrame));
		assertEquals("file:///android_asset/www/index.html", web(root).getLastLoadedUrl());
		// Configuration.ORIENTATION_UNDEFINED is 0, so a positive value means the configuration
		// carries a real orientation.
		assertTrue(main.getResources().getConfiguration().orientation > 0 && root.isShown());

		// Idling 2100 ms passes the 2 s bridge delay, after which the page has been sent
		// MAIN({...}) with width and settings.
		pageFinished(root);
		String js = lastJS(root);
		assertTrue(js, js.contains("MAIN({") && js.contains("\"width\"") && js.contains("\"settings\""));
	}

	@Test
	public void webDemoStartOpensTheShellInsteadOfTheMainController() throws Exception {
		// With this meta-data value, Main opens a plain WebController named "main" on shell.html
		// and creates no MainController.
		initialController("com.welvavia.unitTest");
		launch();
		Controller shell = WM.getByName("main");
		assertTrue(shell instanceof WebController && !(shell instanceof MainController));
		assertNull(main.getRootController());
		assertEquals("file:///android_asset/www/shell.html", web(shell).getLastLoadedUrl());
		assertTrue(shell.getWebView().isFocusable());
		assertSame(shell, main.peek());
		initialController("main");
	}

	@Test
	public void thePagesPresentViewTakesTheSplashAway() throws Exception {
		launch();
		// The page's Application.presentView call; the 200 ms idle lets the splash removal it
		// triggers run.
		call(main.getRootController().getWebView(), "Application", "presentView", "[]");
		idle(200);
		assertNull(main.top().findViewById(R.id.splashFrame));
	}

	@Test
	public void backFinishesOnTheMainPageAndHidesAWindowAboveIt() {
		launch();
		// WM gets this Main before a window is opened through it; the array holds the window name
		// "w1" and its URL, followed by two nulls.
		WM.getInstance().setMain(main);
		WM.getInstance().open(new Object[] { "w1", "http://example.com/", null, null });
		WM.getByName("w1").show();
		// The first back hides w1 rather than finishing, and after 500 ms the root is on top
		// again; the second back, on the root, finishes the activity.
		main.onBackPressed();
		idle(500);
		assertSame(main.getRootController(), main.peek());
		assertFalse(WM.getByName("w1").isShown());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuAndSearchKeysGoToAPageThatRegisteredThem() throws Exception {
		launch();
		MainController root = main.getRootController();
		main.onSearchRequested();
		// Before any registration, search does not reach the page; lastJS may still be null, hence
		// String.valueOf.
		assertFalse(String.valueOf(lastJS(root)).contains("hardwareButton"));
		// The page registers for the search button through its "self" command; from then on search
		// is delivered as an ONEVENT hardwareButton call.
		call(root.getWebView(), "self", "registerHardwareButton", "[\"search\"]");
		idle(10);
		main.onSearchRequested();
		assertTrue(lastJS(root).contains("ONEVENT({\"type\":\"hardwareButton\",\"button\":\"search\"})"));
	}

	@Test
	public void volumeKeysNavigateTheMainPageOnlyWhenItIsOnTop() throws Exception {
		// Volume navigation is enabled before Main is built. The looper is not idled yet, so the
		// splash is still up and the window stack is empty.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("feedly_volume_navigation", true).commit();
		bindServices();
		activity = Robolectric.buildActivity(Main.class).setup();
		main = activity.get();
		// during the splash the stack is still empty and the key goes on
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		idle(300);
		MainController root = main.getRootController();
		// While the root is on top, the down event is consumed and turned into a direction for the
		// page.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(lastJS(root).contains("\"direction\":\"down\""));
		// The matching up event is consumed as well.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		WM.getInstance().setMain(main);
		WM.getInstance().open(new Object[] { "w1", "http://example.com/", null, null });
		WM.getByName("w1").show();
		// With w1 shown above the root, the volume key is no longer consumed.
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void rotationReachesVisibleAndHiddenWindows() {
		launch();
		// The probe is built and attached but never shown, and is registered in WM so the activity
		// can reach it while hidden.
		Probe hidden = new Probe();
		hidden.init("probe", main);
		hidden.buildView();
		hidden.attachView();
		WM.setByName(hidden);
		Configuration c = new Configuration(main.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.configurationChange(c);
		main.top().getViewTreeObserver().dispatchOnGlobalLayout();
		idle(300);
		// Nothing arrives within 300 ms of the layout; by 2300 ms the rotation has been delivered,
		// so the delay lies between the two.
		assertTrue(hidden.calls.isEmpty());
		idle(2000);
		assertEquals("rotate", hidden.calls.get(0));
	}

	@Test
	public void lifecycleReachesTheWindowsWebViews() {
		launch();
		MainController root = main.getRootController();
		activity.pause();
		// Pause and resume are passed on to the root's WebView; trimming memory with the UI hidden
		// sends the page a memoryWarning.
		assertTrue(web(root).wasOnPauseCalled());
		activity.resume();
		assertTrue(web(root).wasOnResumeCalled());
		main.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertTrue(lastJS(root).contains("memoryWarning"));
	}

	@Test
	public void aShowIntentReachesTheMainPageOnce() {
		// A SHOW intent carrying the start section and the source extra.
		Intent show = new Intent("com.welvavia.feedly.SHOW");
		show.putExtra("com.welvavia.feedly.feedly_start", "my");
		show.putExtra("com.welvavia.feedly.source", "widget");
		// a cold start: the page gets the show once its bridge is set up
		launch(show);
		MainController root = main.getRootController();
		// The start section reaches the page only after pageFinished has set up the bridge.
		pageFinished(root);
		assertTrue(lastJS(root), lastJS(root).contains("\"start\":\"my\""));
		activity.pause();
		// Script run while paused; after resume it is still the last one evaluated, so resuming
		// does not send the start intent to the page again.
		root.exec("x()");
		activity.resume();
		assertEquals("x()", lastJS(root));
		// the app running: at once
		activity.newIntent(new Intent("com.welvavia.feedly.SHOW").putExtra("com.welvavia.feedly.feedly_start", "later"));
		activity.pause().resume();
		assertTrue(lastJS(root), lastJS(root).contains("\"start\":\"later\""));
	}

	@Test
	public void activityResultsReachTheWindowsThenTheObservers() {
		launch();
		// This probe is initialised and registered in WM but has no view.
		Probe probe = new Probe();
		probe.init("probe", main);
		WM.setByName(probe);
		final List<Object> seen = new ArrayList<Object>();
		// Observers are registered under the request code as a string; event[0] carries the result
		// code.
		NotificationCenter.INSTANCE.registerObserver(new IObserver() {
			@Override
			public void update(Object distributor, String type, Object... event) {
				seen.add(event[0]);
			}
		}, "4321");
		// The result is given first to the registered windows, then to the observers of "4321".
		main.onActivityResult(4321, 25, null);
		assertEquals("result 4321 25", probe.calls.get(0));
		assertEquals(25, seen.get(0));
	}

	@Test
	public void theImageSavePermissionAnswerIsSigned() {
		launch();
		// Request code 2 with the storage permission denied shows a Sign WebView whose HTML asks
		// the user to grant access.
		main.onRequestPermissionsResult(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(10);
		View sign = main.top().findViewWithTag(Sign.TAG);
		assertNotNull(sign);
		assertTrue(shadowOf((WebView) sign).getLastLoadDataWithBaseURL().data.contains("grant access"));
		// After Sign.DEFAULT_DURATION the sign is removed again.
		idle(Sign.DEFAULT_DURATION);
		assertNull(main.top().findViewWithTag(Sign.TAG));
	}

	@Test
	public void aChangedSettingIsPushedToThePages() {
		launch();
		MainController root = main.getRootController();
		// Committing the preference is enough: within 10 ms the page gets a settings ONAPPEVENT
		// with the new value.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("feedly_pull_to_close", false).commit();
		idle(10);
		String js = lastJS(root);
		assertTrue(js, js.contains("ONAPPEVENT({\"type\":\"settings\"") && js.contains("\"feedly_pull_to_close\":false"));
	}
}
