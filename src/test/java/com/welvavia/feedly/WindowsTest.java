/*
 * Robolectric tests that drive the window manager and the page bridge as page script would, plus a
 * few custom views tested on their own. `call` sends a bridge object name, a method name and a
 * JSON argument array to a WebView. `idle` then advances the main looper by the given
 * milliseconds, so delayed and posted work runs before the assertions. `lastJS` reads back the
 * script the app last evaluated in a controller's page. Most tests start with `launch()`, after
 * which `main` holds the activity whose root controller owns the main page that every window
 * command is sent from.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.view.CloseGestureLayout;
import com.welvavia.feedly.view.Counter;
import com.welvavia.feedly.view.Web;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The windows, the bridge between pages and the app, and what pages open. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest extends CoreBase {

	/**
	 * The root controller's WebView is the main page, so commands sent here arrive with the main
	 * page as sender.
	 */
	WebView mainWeb() {
		return main.getRootController().getWebView();
	}

	/** the main page opens a window, as $B.core.wm.open(...) does */
	Controller open(String name, String url, String main, String style) throws Exception {
		call(mainWeb(), "WM", "open", "[\"" + name + "\",\"" + url + "\"," + main + "," + style + "]");
		// Idling lets the queued open command run before WM is asked for the window by name.
		idle(10);
		// Returns null when no window was registered under that name.
		return WM.getByName(name);
	}

	@Test
	public void pageCallsRunOnTheMainThreadAfterTheirDelayAndUnknownIdsAreIgnored() throws Exception {
		launch();
		// A call to an unknown bridge object comes first, to show it is dropped without disturbing
		// the call after it.
		call(mainWeb(), "NoSuchCommand", "anything", "[]");
		call(mainWeb(), "Viewer", "showPreferences", "[]");
		// After 100 ms nothing has started, but by 350 ms the preferences screen has, so page
		// calls run only after their delay.
		idle(100);
		assertNull(shadowOf(main).peekNextStartedActivity());
		idle(250);
		assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// a call annotated for the background lane runs there
		FeedlyPreferences.INSTANCE.setTwitterUser("ann");
		call(mainWeb(), "Application", "askTwitterLogout", "[]");
		// An empty task submitted to the same "background" lane and awaited with get() acts as a
		// barrier for the logout queued just before it.
		com.welvavia.feedly.streets.Tasker.getInstance("background", 1).pool().submit(new Runnable() {
			public void run() {
			}
		}).get();
		assertNull(FeedlyPreferences.INSTANCE.getTwitterUser());
	}

	@Test
	public void appEventsReachThePageFunctions() {
		launch();
		MainController root = main.getRootController();
		// Json.parse accepts unquoted keys and single quotes, and the page receives the object
		// re-serialized as strict JSON.
		root.onevent(Json.parse("{type:'x'}"));
		// The generated call is wrapped in a typeof guard, so a page that defines no ONEVENT
		// ignores the event instead of throwing.
		assertEquals("if (typeof ONEVENT === 'function') ONEVENT({\"type\":\"x\"})", lastJS(root));
		root.onappevent(Json.parse("{type:'y'}"));
		assertTrue(lastJS(root).contains("ONAPPEVENT({\"type\":\"y\"})"));
	}

	@Test
	public void pagesOpenShowMessageHideAndCloseWindows() throws Exception {
		launch();
		MainController root = main.getRootController();
		Controller w = open("w1", "http://example.com/", "{}", "{effectName:'slideup',effectDuration:0.1}");
		assertTrue(w instanceof WebController);
		assertSame(root, w.getParent());
		assertEquals("http://example.com/", web(w).getLastLoadedUrl());
		// Opening attaches the window's view to main.top() but leaves it hidden until WM.show is
		// called.
		assertSame(main.top(), w.getView().getParent());
		assertFalse(w.isViewVisible());

		call(mainWeb(), "WM", "show", "[\"w1\"]");
		idle(200);
		// A shown window is what peek returns, and hiding it makes the root the top again.
		assertSame(w, main.peek());
		assertTrue(w.isViewVisible());

		call(mainWeb(), "WM", "postMessage", "[\"w1\",{\"hello\":1}]");
		idle(10);
		// Messages posted from the main page reach the window tagged "__sender":"main".
		assertTrue(lastJS(w).contains("\"__sender\":\"main\""));

		call(mainWeb(), "WM", "hide", "[\"w1\"]");
		idle(200);
		assertSame(root, main.peek());
		assertFalse(w.isViewVisible());

		call(mainWeb(), "WM", "close", "[\"w1\"]");
		idle(10);
		// Closing both unregisters the name and detaches the view from its parent.
		assertNull(WM.getByName("w1"));
		assertNull(w.getView().getParent());
	}

	@Test
	public void windowsLoadUrlsAssetsTemplatesAndInlinePages() throws Exception {
		launch();
		assertEquals("file:///android_asset/www/modal.html",
				web(open("a", "miro://assets/modal.html", "{}", "{}")).getLastLoadedUrl());
		ShadowWebView.LoadDataWithBaseURL t = web(open("t", "miro://templates.wm.demo/", "{}", "{}"))
				.getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/www/index.html", t.baseUrl);
		assertTrue(t.data.contains("$B.core.wm.setName(\"t\")") && t.data.contains("B.call = function"));
		String inline = web(open("h", "ctrl://hbox/", "{}", "{html:'<p>hi</p>'}")).getLastLoadDataWithBaseURL().data;
		assertEquals("<p>hi</p>", inline);
	}

	@Test
	public void windowSizesInPercentAndBordersFollowTheStyle() throws Exception {
		launch();
		// The width is read before opening so the percentage can be checked: 50% of a 1080 px top
		// gives 540 (integer division).
		int width = main.top().getWidth();
		Controller w = open("m", "http://example.com/", "{}",
				"{gravity:'center',width:'50%',height:'50%',borderColor:'#FF0000',borderWidth:3}");
		ViewGroup.LayoutParams lp = w.getView().getLayoutParams();
		assertEquals(width / 2, lp.width);
		// The border width is applied as padding, so the content sits inside the border.
		assertEquals(3, w.getView().getPaddingLeft());
	}

	@Test
	public void aPopupShowsItsHtmlAndAnswersTheMainPage() throws Exception {
		launch();
		MainController root = main.getRootController();
		// The popup's HTML and a ready callback name travel in one argument object, and the popup
		// is pushed onto the controller stack.
		call(mainWeb(), "Viewer", "showPopup", "[{\"html\":\"<b>pick</b>\",\"ready\":\"READY\"}]");
		idle(10);
		Controller popup = main.peek();
		assertTrue(popup instanceof PopupController);
		assertTrue(web(popup).getLastLoadDataWithBaseURL().data.contains("<b>pick</b>"));
		// action_parent from the popup page forwards its argument to the root's ONSELECTORMESSAGE
		// and pops the popup.
		call(popup.getWebView(), "self", "action_parent", "[{\"choice\":2}]");
		idle(10);
		assertTrue(lastJS(root).contains("ONSELECTORMESSAGE({\"choice\":2})"));
		assertSame(root, main.peek());
	}

	@Test
	public void anOAuth2WindowHandsTheRedirectToItsOpenerOnceAndCloses() throws Exception {
		launch();
		MainController root = main.getRootController();
		// The main argument carries the URL to authorize against, which loads directly in the
		// window.
		Controller w = open("login", "ctrl://oauth2/", "{url:'http://127.0.0.1/auth',provider:'p'}", "{}");
		assertEquals("http://127.0.0.1/auth", web(w).getLastLoadedUrl());
		// the WebView reports the loaded redirect twice: as a resource and as a finished page
		String redirect = "http://www.newsreader.example/oauth.html?code=1";
		// The first report carries the code from the query to the opener as an oauth2 event and
		// closes the window.
		shadowOf(w.getWebView()).getWebViewClient().onLoadResource(w.getWebView(), redirect);
		idle(10);
		assertTrue(lastJS(root).contains("\"type\":\"oauth2\"") && lastJS(root).contains("\"code\":\"1\""));
		assertNull(WM.getByName("login"));
		// A marker script is evaluated so that any second delivery would show up as a newer
		// lastJS.
		root.getWebView().evaluateJavascript("next()", null);
		shadowOf(w.getWebView()).getWebViewClient().onPageFinished(w.getWebView(), redirect);
		idle(10);
		// The page-finished report after closing delivers nothing, so the marker is still the last
		// script.
		assertEquals("next()", lastJS(root));
	}

	@Test
	public void anOAuth2WindowFollowsLinksAndCatchesTheRedirectItBlocks() throws Exception {
		launch();
		MainController root = main.getRootController();
		// an explanation given as null is none: the OAuth URL loads at once
		Controller w = open("login", "ctrl://oauth2/", "{url:'http://127.0.0.1/auth',explain:null}", "{}");
		assertEquals("http://127.0.0.1/auth", web(w).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(w.getWebView()).getWebViewClient();
		// Links inside the auth site load in the window (false), while the redirect is intercepted
		// (true), delivered and the window closed.
		assertFalse(client.shouldOverrideUrlLoading(w.getWebView(), "http://127.0.0.1/auth/consent"));
		assertTrue(client.shouldOverrideUrlLoading(w.getWebView(), "http://www.newsreader.example/oauth.html?code=2"));
		idle(10);
		assertTrue(lastJS(root).contains("\"type\":\"oauth2\"") && lastJS(root).contains("\"code\":\"2\""));
		assertNull(WM.getByName("login"));
	}

	@Test
	public void aTwitterWindowIsNotConnectedWhenTheUserLookupFailsAndLogsOut() throws Exception {
		launch();
		FeedlyPreferences.INSTANCE.setTwitterUser("ann");
		FeedlyPreferences.INSTANCE.setTwitterAccessToken(new org.scribe.model.Token("t", "s"), "ann");
		System.setProperty("feedly.services.base", "http://127.0.0.1:1"); // the user lookup gets no answer
		try {
			final Controller w = open("twitter", "ctrl://twitter/", "{}", "{}");
			// The page text is polled because the user lookup answers off the main thread.
			CommandsBase.await(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					return web(w).getLastLoadDataWithBaseURL().data.contains("Not connected to twitter");
				}
			});
			// resetAuth from the window's page clears the stored Twitter user.
			call(w.getWebView(), "self", "resetAuth", "[]");
			idle(10);
			assertNull(FeedlyPreferences.INSTANCE.getTwitterUser());
		} finally {
			// Cleared in finally so later tests don't get the unreachable services base.
			System.clearProperty("feedly.services.base");
		}
	}

	static MotionEvent touch(int action, float y) {
		// A single-pointer event at x 100 and the given y, with down and event time both now.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
	}

	@Test
	public void pullingAWindowDownRefreshesItsPage() throws Exception {
		launch();
		Controller w = open("p", "http://example.com/", "{}", "{topPull:'refresh'}");
		Web web = (Web) w.getWebView();
		// A drag from y 10 to 900 is a pull far enough to trigger refresh, which the page receives
		// as an onrefresh app event.
		web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		web.onTouchEvent(touch(MotionEvent.ACTION_UP, 900));
		assertTrue(lastJS(w).contains("ONAPPEVENT({\"type\":\"onrefresh\"})"));
		// the page's $post("refreshDone") takes the refresh bar away
		java.lang.reflect.Field bar = Web.class.getDeclaredField("fRefreshBarShown");
		bar.setAccessible(true);
		assertTrue(bar.getBoolean(web));
		call(web, "self", "refreshDone", "[]");
		idle(10);
		assertFalse(bar.getBoolean(web));
	}

	@Test
	public void aLongPressOnTextIsAHighlight() {
		launch();
		MainController root = main.getRootController();
		// A long click on the page is reported to the page itself as a highlight event.
		shadowOf(root.getWebView()).getOnLongClickListener().onLongClick(root.getWebView());
		assertTrue(lastJS(root).contains("\"type\":\"highlight\""));
	}

	@Test
	public void swipingASlidWindowDownHidesIt() throws Exception {
		launch();
		Controller w = open("s", "http://example.com/", "{}", "{effectName:'slideup',hideGesture:true}");
		// Shown directly rather than through WM, then idled long enough for the slide-up to
		// finish.
		w.show();
		idle(400);
		// With hideGesture set, the window's first child is the gesture layout.
		View layout = ((ViewGroup) w.getView()).getChildAt(0);
		assertTrue(layout instanceof com.welvavia.feedly.view.CloseGestureLayout);
		ViewGroup g = (ViewGroup) layout;
		// Moves go through onInterceptTouchEvent until it claims the gesture, then straight to
		// onTouchEvent, as ViewGroup dispatch does; the steps are 40 px, up to 800.
		g.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		boolean stolen = false;
		for (int y = 40; y <= 800; y += 40) {
			if (stolen) {
				g.onTouchEvent(touch(MotionEvent.ACTION_MOVE, y));
			} else {
				stolen = g.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, y));
			}
		}
		assertTrue(stolen);
		g.onTouchEvent(touch(MotionEvent.ACTION_UP, 800));
		// A draw follows the release before the close is checked, as in the next test.
		layout.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10,
				android.graphics.Bitmap.Config.ARGB_8888)));
		idle(1000);
		assertFalse(w.isShown());
	}

	@Test
	public void aSecondFingerAfterTheReleaseDoesNotCloseAgain() {
		// A one-element array lets the anonymous handler count calls.
		final int[] closes = { 0 };
		CloseGestureLayout g = new CloseGestureLayout(RuntimeEnvironment.getApplication());
		g.setGivenName("g");
		// With edge detection off, a downward drag from anywhere counts toward a bottom close.
		g.setUseChildEdgeDetection(false);
		g.setCloseDirection(CloseGestureLayout.CloseDirection.BOTTOM);
		g.setCloseHandler(new CloseGestureLayout.CloseHandler() {
			public void onBeginGesture() {
			}

			public void onEndGesture() {
			}

			public boolean close(float dist) {
				closes[0]++;
				// Returning true accepts the close, leaving the view to the handler.
				return true;
			}
		});
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		g.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		// A 90 px downward move is enough for the layout to take over the gesture.
		assertTrue(g.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100)));
		g.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		g.draw(canvas);
		assertEquals(1, closes[0]);
		// the second finger lifts while the handler owns the view
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The action packs pointer index 1 above ACTION_POINTER_INDEX_SHIFT, and the event carries
		// two pointers. A draw after it must not call close a second time.
		g.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		g.draw(canvas);
		assertEquals(1, closes[0]);
	}

	@Test
	public void aCounterWithoutTextIsMeasuredAndDrawn() {
		Counter counter = new Counter(RuntimeEnvironment.getApplication());
		// UNSPECIFIED lets the counter choose its own size, which is zero width with no text.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		counter.measure(unspecified, unspecified);
		assertEquals(0, counter.getMeasuredWidth());
		// Laying out and drawing at the measured height must complete without text to draw.
		counter.layout(0, 0, 10, counter.getMeasuredHeight());
		counter.draw(new Canvas(Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void signsFromPagesAndFromTheAppAreShownForAWhile() throws Exception {
		launch();
		// The sign gets its HTML and a 500 ms display time from the page.
		call(mainWeb(), "WM", "sign", "[\"<i>saved</i>\",500]");
		idle(10);
		View sign = main.top().findViewWithTag(Sign.TAG);
		assertTrue(shadowOf((WebView) sign).getLastLoadDataWithBaseURL().data.contains("<i>saved</i>"));
		idle(500);
		// 510 ms after the command the sign has been removed from the top view.
		assertNull(main.top().findViewWithTag(Sign.TAG));
		// The app can raise a sign itself, without any page call.
		Sign.showWarning("careful");
		idle(10);
		assertNotNull(main.top().findViewWithTag(Sign.TAG));
	}
}
