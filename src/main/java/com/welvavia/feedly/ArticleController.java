/*
 * Shows feed articles in a three-page horizontal pager, with a previous, center and next web view,
 * and an embedded browser for links. Articles keeps three Entry slots in screen order. Swiping
 * rotates the slots and then tells the pane web controllers which slot to refill. Messages
 * addressed to a pane are stored on its Entry, which keeps the article model and the docInfo map
 * that share actions read. Layout is built once in buildView and must exist before any swipe,
 * event or share.
 */
package com.welvavia.feedly;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.action.Action;
import com.welvavia.feedly.action.AndroidShareAction;
import com.welvavia.feedly.action.CopyURLAction;
import com.welvavia.feedly.action.FeedlyAction;
import com.welvavia.feedly.action.MailAction;
import com.welvavia.feedly.action.OpenInBrowserAction;
import com.welvavia.feedly.action.PostToFacebookAction;
import com.welvavia.feedly.action.PostToFacebookMessengerAction;
import com.welvavia.feedly.action.PostToGooglePlusAction;
import com.welvavia.feedly.action.PostToTwitterAction;
import com.welvavia.feedly.action.Runner;
import com.welvavia.feedly.action.ShareAction;
import com.welvavia.feedly.action.ShowPreferencesAction;
import com.welvavia.feedly.bridge.IBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_readability;
import com.welvavia.feedly.model.HtmlFormatter;
import com.welvavia.feedly.model.JsonEntry;
import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.streets.IVideoStreamResolver;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.LayerStyle;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.view.PageProgressView;
import com.welvavia.feedly.view.PinchableWebContainer;
import com.welvavia.feedly.view.Web;
import com.github.veltetor.horizontalpager.HorizontalPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class ArticleController extends Controller implements IConstants, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Holds the three Entry slots in pager screen order: index 0 is the previous page, 1 the
	 * center and 2 the next. Rotating this array, not the views themselves, is how a swipe moves
	 * an article to the center.
	 */
	class Articles {
		private final Entry[] entries;
		private final View[] aViews;

		public Articles() {
			entries = new Entry[] { new Entry(), new Entry(), new Entry() };
			aViews = new View[entries.length];
		}

		Entry get(int i) {
			return entries[i];
		}

		Entry center() {
			return entries[1];
		}

		/**
		 * Matches against each slot's controller given name, so it finds whichever slot currently
		 * holds that controller after rotations. It returns -1 when nothing matches.
		 */
		private final int findEntryIndexByName(String target) {
			for (int i = 0; i < entries.length; i++) {
				if (target.equals(entries[i].controller.getGivenName())) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Rotates the slots one step left, so [A,B,C] becomes [B,C,A]: the old next page becomes
		 * the center and the old previous view is reused as the new next page.
		 */
		private void shiftLeft() {
			Entry firstToLast = entries[0];
			final int len = entries.length - 1;
			for (int i = 0; i < len; i++) {
				entries[i] = entries[i + 1];
			}
			entries[len] = firstToLast;
		}

		/**
		 * Rotates the slots one step right, so [A,B,C] becomes [C,A,B]: the old previous page
		 * becomes the center and the old next view is reused as the new previous page.
		 */
		private void shiftRight() {
			int index = entries.length - 1;
			Entry saved = entries[index];
			while (index > 0) {
				entries[index] = entries[index - 1];
				index--;
			}
			entries[index] = saved;
		}

		Entry[] entries() {
			return entries;
		}

		protected void resetViews() {
			for (Entry e : entries) {
				e.view.reset();
			}
		}

		/**
		 * Pausing is best effort: an exception from one view is swallowed so the remaining views
		 * are still paused.
		 */
		protected void pauseViews() {
			for (Entry e : entries) {
				if (e.view != null) {
					try {
						e.view.onPause();
					}
					catch (Exception x) {
						// ignore. Just a sanity call
					}
				}
			}
			
		}

		protected void resumeViews() {
			for (Entry e : entries) {
				if (e.view != null) {
					try {
						e.view.onResume();
					}
					catch (Exception x) {
						// ignore. Just a sanity call
					}
				}
			}
			
		}

		/**
		 * Refills and returns the same array on every call, in current slot order, which is the
		 * order the pager lays its children out.
		 */
		View[] getViews() {
			for (int i = 0; i < entries.length; i++) {
				aViews[i] = entries[i].view;
			}
			return aViews;
		}

	}

	/**
	 * One pager slot: the parsed article, its web controller and view, the last message received
	 * for it, and flags. scrollLock stops a swipe onto the slot. autoLoad opens the article URL in
	 * the browser when the slot becomes the center.
	 */
	class Entry {
		JsonEntry article;
		WebController controller;
		Web view;
		JSONObject message;
		boolean scrollLock;
		boolean autoLoad;

		/**
		 * Accepts only strings of two or more characters, so both "" and a one-character id count
		 * as missing.
		 */
		boolean isValid(String s) {
			return s != null && s.length() > 1;
		}

		/**
		 * Message keys that are absent get defaults: an empty resourceId locks scrolling onto this
		 * slot, a missing html gets a placeholder body, and horizontalSwipeEnabled defaults to
		 * true. The swipe flag is shared by the whole controller, so the pager is re-enabled or
		 * disabled only when the flag actually changes.
		 */
		void setMessage(JSONObject msg) {
			message = msg;
			String resId = message.optString("resourceId");
			String type = message.optString("type", "");
			updateArticle();
			boolean wasTrue = fbSessionHorizontalScrollEnabled;
			fbSessionHorizontalScrollEnabled = message.optBoolean("horizontalSwipeEnabled", true);
			if (wasTrue != fbSessionHorizontalScrollEnabled) {
				alterArticleToArticleSwiping();
			}
			// A type such as "entry.link" marks an article that is opened in the browser instead
			// of being read inline.
			autoLoad = type.endsWith(".link");
			scrollLock = !isValid(resId);
			String html = message.optString("html", "<body>No article body found. Oops :-( </body>");
			html = new HtmlFormatter().reformatArticle(html);
			// The reformatted html is written back into the stored message, and extract then
			// refreshes docInfo from the new state.
			Json.put(message, "html", html);
			extract();

		}

		/**
		 * Rebuilds docInfo from scratch so keys from the previous article never linger. While the
		 * browser shows an http page, only url, title and shortURL are filled from the browser.
		 * Otherwise the article fields are used. With neither, the map stays empty.
		 */
		private void extract() {
			docInfo.clear();
			if (isLocationHTTP()) {
				String url = fBrowser.getUrl();
				docInfo.put("url", url);
				docInfo.put("title", fBrowser.getTitle());
				docInfo.put("shortURL", getShortURL(url));
			}
			else if (article != null) {
				String url = article.getUrl();
				docInfo.put("url", url);
				docInfo.put("title", article.getTitle());
				docInfo.put("content", article.getParsedContentOrSummary());
				docInfo.put("originTitle", article.getOriginTitle());
				docInfo.put("resourceId", article.getResourceId());
				docInfo.put("hashtag", article.getHashtag());
				docInfo.put("shortURL", getShortURL(url));
			}
		}

		private final Map<String, String> docInfo = new HashMap<String, String>(4, .85f);

		/**
		 * Always replaces the article with a fresh JsonEntry, so a null message leaves an empty
		 * model rather than the previous article.
		 */
		private void updateArticle() {
			article = new JsonEntry();
			if (message == null) {
				warn("no current article [json key is null]");
				return;
			}
			article.initWithJson(message.optJSONObject("json"), null);
			article.setHeader(message.optJSONObject("header"));
			String html = (String) Json.jsonGet(message, "html");
			article.setFormattedHTML(html);
			JSONObject header = (JSONObject) Json.jsonGet(message, "header");
			article.setHeader(header);
			article.setResourceId(Json.get(message, "resourceId"));
		}
	}

	/**
	 * Slot order here must match the pager's child order; updatePagerViews keeps the two in step
	 * after every rotation.
	 */
	private final Articles articles = new Articles();
	final List<String> fUrlStack2 = new ArrayList<String>();
	private String fHref;
	Runner mActionRunner;
	private Web fCenterArticleView;
	private Web fNextArticleView;
	private Web fPrevArticleView;
	private WebController fCenterController;
	private WebController fNextController;
	private WebController fPrevController;
	HorizontalPager fPager;
	Browser fBrowser;
	PinchableWebContainer fPinchableWebContainer;
	PageProgressView fProgress;
	private WebController fToolbarController;
	/**
	 * Set per article by the horizontalSwipeEnabled message field and combined with the user
	 * preferences when enabling the pager.
	 */
	private boolean fbSessionHorizontalScrollEnabled = true;

	/**
	 * Shared lock registry keyed by video URL; it is used below to keep a second tap from starting
	 * the same video twice.
	 */
	final Locker locker = Locker.sInstance;

	/**
	 * Builds the broadcast that the custom tab's share button sends to ShareBroadcastReceiver,
	 * with request code 0 and no flags.
	 */
	private static PendingIntent createPendingIntent(Main main) {
		Intent actionIntent = new Intent(main.getApplicationContext(), ShareBroadcastReceiver.class);
		return PendingIntent.getBroadcast(main.getApplicationContext(), 0, actionIntent, 0);
	}

	/**
	 * Opens the URL in a custom tab with a share action button, a back-arrow close icon and fade
	 * animations. A WebviewFallback is passed to the helper for the case where the tab cannot be
	 * used.
	 */
	public static void openCustomTab(Main main, String urlStr) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(Color.parseColor("#EDEDED"));
		builder.setShowTitle(true);
		builder.setActionButton(BitmapFactory.decodeResource(main.getResources(), R.drawable.android_share), "Share", createPendingIntent(main));
		builder.enableUrlBarHiding();
		builder.setCloseButtonIcon(BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_arrow_back));
		builder.setStartAnimations(main, R.anim.fadein, R.anim.still); // Just to
																																		// make it
																																		// explicit
		builder.setExitAnimations(main, R.anim.fadeout, R.anim.still);
		CustomTabActivityHelper.openCustomTab(main, builder.build(), Uri.parse(urlStr), new WebviewFallback());
	}

	/**
	 * Stored until attachView, which loads it into the embedded browser.
	 */
	public void setHref(String href) {
		fHref = href;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void updatePagerViews() {
		this.fPager.updateLayoutOrder(articles.getViews());
	}

	/**
	 * sends the current entry the specified JSONObject
	 */
	private void postOnEvent(final Entry currentEntry, final JSONObject j) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				currentEntry.controller.onevent(j);
			}
		};
		fHandler.post(r);
	}

	/**
	 * updates either the current, next, or prev entries. Loads the center entry in the browser when it is a link, then sends an "update" event.
	 * 
	 * @param step
	 *          which entry to update (just -1, 0, 1) relative to center
	 */
	private void updateNextOrPrev(int step) {
		JSONObject j = new JSONObject();
		Json.put(j, "type", "update");
		Json.put(j, "target", articles.get(step + 1).controller.getGivenName());
		Json.put(j, "offset", step);
		Entry currEntry = articles.get(1); // always update the default one
		if (currEntry.autoLoad) {
			fBrowser.load(currEntry.article.getUrl());
		}
		postOnEvent(currEntry, j);
		this.broadcastOut(articles.get(1 - step));
	}

	/**
	 * sends an "out" message to the specified entry's web container.
	 */
	private void broadcastOut(Entry entry) {
		JSONObject j = new JSONObject();
		Json.put(j, "type", "out");
		postOnEvent(entry, j);
	}

	/**
	 * Closes the browser if the pager hid its anchor view, rotates left, re-lays out the views,
	 * and recenters on screen 1 so the user is again looking at the middle slot. Passing false
	 * skips the update messages, as the "reset" event does.
	 */
	void advanceToNext(boolean updateOthers) {
		if (fPager.hideAnchorView(0)) {
			resetBrowserView();
		}
		articles.shiftLeft();
		updatePagerViews();
		this.fPager.setCurrentScreenOnLayout(1);
		if (updateOthers) {
			updateNextOrPrev(1);
		}
	}

	/**
	 * Mirror of advanceToNext for a swipe to the previous page: the slots rotate right and the
	 * message offset is -1.
	 */
	void advanceToPrev(boolean upateOthers) {
		if (fPager.hideAnchorView(0)) {
			resetBrowserView();
		}
		articles.shiftRight();
		updatePagerViews();
		this.fPager.setCurrentScreenOnLayout(1);
		if (upateOthers) {
			updateNextOrPrev(-1);
		}
	}

	/**
	 * Every close gesture ends the same way: after a 100 ms delay the controller hides with a
	 * {"gesture":"hide"} event. The method always returns true, which marks the gesture as
	 * consumed.
	 */
	boolean onCloseGesture(String how) {
		fHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArticleController.this.hide(new JSONObject(Collections.singletonMap("gesture", "hide")));
			}
		}, 100);
		return true;
	}

	/**
	 * Checks in order. Store links start an activity. With the open-directly preference off, a
	 * resolvable video URL starts the video player, an http or https URL loads in the embedded
	 * browser, and anything else returns false so the WebView loads it itself. With the preference
	 * on, every URL leaves the app through a custom tab or an ACTION_VIEW intent.
	 */
	class ArticleWVClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			fLog.i("shouldOverrideUrlLoading (url): ", url);
			Intent i = Utils.toPlayStoreIntent(url);
			if (null != i) {
				fMain.startActivity(i);
				return true;
			}
			if (!fPrefs.isOpenBrowserDirectly()) {
				IVideoStreamResolver r = Streets.getInstance().findVideoStreamResolver(url);
				if (r != null) {
					VideoMeta m = r.getVideoMeta(url);
					String videoURL = m.getVideoURL();
					if (locker.isLocked(videoURL)) {
						fLog.w("already locked playing this video ", videoURL);
						return true;
					}
					// The lock is taken before the asynchronous metadata request, so a second tap
					// while the request runs hits the isLocked branch above and is ignored.
					locker.lock(videoURL);
					r.askVideoMeta(m.getVideoId(), new VideoPlayerTask(videoURL, articles.center().docInfo, fMain.getVideoPlayers()));
					return true;
				} else if (isNetworkLocation(url)) {
					info("browser: %s", url);
					final String fUrl = url;
					Runnable r2 = new Runnable() {
						public void run() {
							info("browser (overriding url loading): %s", fUrl);
							fBrowser.load(fUrl);
						};
					};
					// The load is posted rather than run here, so it runs after the WebView
					// callback has returned.
					fHandler.post(r2);
					return true;
				}
			} else {
				if (fPrefs.useChromeCustomTabs()) { // using custom tabs
					openCustomTab(fMain, url);
				}
				else { // ... or use browser directly [if user open browser directly option is true]
					Uri webpage = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(webpage);
					getMain().startActivity(intent);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Each pane controller's name is this controller's given name, then "$", then the pane name.
	 * For example, given name X and pane "center" produce "X$center". That composed name is the
	 * one findEntryIndexByName and event targets match against.
	 */
	WebController createController(String name, WebView wv, WebChromeClient webChromeHook, WebViewClient wvClientHook) {
		WebController controller = new WebController();
		controller.setWebView(wv);
		controller.setWebChromeClientHook(webChromeHook);
		controller.setWebViewClientHook(wvClientHook);
		controller.init(getGivenName() + "$" + name, fMain);
		controller.setBootstrapContent(contentFor(name));
		JSONObject j = new JSONObject();
		Json.put(j, "name", controller.getGivenName());
		controller.setMainJson(j);
		controller.setRedirectLinks(true);
		controller.setParent(this);
		LayerStyle.forView(wv).update();
		return controller;
	}

	/**
	 * Bootstrap content comes from this controller's main JSON under the pane name. A missing key
	 * yields a visible error text instead of null.
	 */
	public String contentFor(String name) {
		String res = fMainJson.optString(name, null);
		if (res == null) {
			res = "Missing bootstrap content for: " + name;
		}
		return res;
	}

	void configArticleView(Web view) {
		view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		view.setScrollbarFadingEnabled(false);
		view.setTag(getGivenName());
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		fMain.registerForContextMenu(view);
		view.setSaveImagesEnabled(true);
		view.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled());
	}

	/**
	 * Restores the fixed mapping of view to slot: prev, center, next. The side slots start
	 * scroll-locked and stay locked until a message with a valid resourceId unlocks them. No slot
	 * auto-loads.
	 */
	void assignArrays() {
		Entry ent = articles.get(0);
		ent.view = fPrevArticleView;
		ent.controller = fPrevController;
		ent.scrollLock = true;
		ent.autoLoad = false;
		ent = articles.get(1);
		ent.view = fCenterArticleView;
		ent.controller = fCenterController;
		ent.scrollLock = false;
		ent.autoLoad = false;

		ent = articles.get(2);
		ent.view = fNextArticleView;
		ent.controller = fNextController;
		ent.scrollLock = true;
		ent.autoLoad = false;
	}

	@Override
	public void buildView() {
		super.buildView();
		setContentView(R.layout.article);
		if (fCenterArticleView == null) {
			fCenterArticleView = (Web) findViewById(R.id.article);
			if (fCenterArticleView == null) {
				throw new RuntimeException("must not be null");
			}
			fCenterController = createController("center", fCenterArticleView, new ChromeClient(fCenterArticleView, this.fMain), new ArticleWVClient());
			configArticleView(fCenterArticleView);
			fToolbarController = createController("toolbar", (WebView) findViewById(R.id.articleHeader), null, null);

			fPager = (HorizontalPager) findViewById(R.id.horizontal_pager);
			this.fPager.setDrawingCacheEnabled(true);
			this.fPager.setWillNotDraw(true);
			fNextArticleView = (Web) findViewById(R.id.nextArticleView);
			fNextController = createController("next", fNextArticleView, new ChromeClient(fNextArticleView, fMain), new ArticleWVClient());
			configArticleView(fNextArticleView);
			fPrevArticleView = (Web) findViewById(R.id.prevArticleView);
			fPrevController = createController("prev", fPrevArticleView, new ChromeClient(fPrevArticleView, fMain), new ArticleWVClient());
			configArticleView(fPrevArticleView);
			fBrowser = new Browser(fPager, this);

			assignArrays();
			updatePagerViews();

			fToolbarController.buildView();
			WM.setByName(fToolbarController);
			for (Entry e : articles.entries()) {
				e.controller.buildView();
				WM.setByName(e.controller);
			}

			this.fPager.setCurrentScreen(1, false);
			PagerListener listener = new PagerListener();
			this.fPager.setOnScreenSwitchListener(listener);
			fCenterArticleView.setOnPullToCloseListener(listener);
			fPrevArticleView.setOnPullToCloseListener(listener);
			fNextArticleView.setOnPullToCloseListener(listener);

			fProgress = (PageProgressView) findViewById(R.id.progressBar);
			fCenterArticleView.getSettings().setBuiltInZoomControls(false);
			fNextArticleView.getSettings().setBuiltInZoomControls(false);
			fPrevArticleView.getSettings().setBuiltInZoomControls(false);
			// Pins text zoom at 100% on API levels that support it, so the system font scale does
			// not resize article text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				this.fCenterArticleView.getSettings().setTextZoom(100);
				this.fNextArticleView.getSettings().setTextZoom(100);
				this.fPrevArticleView.getSettings().setTextZoom(100);
			}
			fPinchableWebContainer = (PinchableWebContainer) findViewById(R.id.articleContainer);
			fPinchableWebContainer.setWebView(fCenterArticleView);
			fPinchableWebContainer.setScaleBoundary(fCenterArticleView.getScale());
			fPinchableWebContainer.setUnzoomedPinchListener(listener);
		}
		isShown();
		WM.setByName(this);
	}

	void clearWebViewMemory(WebView wv) {
		// intentionally does nothing
	}

	@Override
	public void attachView() {
		if (this.fContentView.getParent() == null) {
			super.attachView();
			resetViews();
		}
		// A page asked for through setHref opens in the embedded browser, after the reset above.
		if (fHref != null) {
			fBrowser.load(fHref);
		}
	}

	/**
	 * Created lazily and then reused, so lastAction can refer to the previous action that was run.
	 */
	Runner getRunner() {
		if (mActionRunner == null) {
			mActionRunner = new Runner(fMain);
		}
		return mActionRunner;
	}

	void hideBrowser() {
		fBrowser.hideBrowser();
	}

	void showBrowser() {
		fBrowser.showBrowser();
	}

	boolean isSessionHorizontalScrollEnabled() {
		return fbSessionHorizontalScrollEnabled;
	}

	boolean isBrowserVisible() {
		// Reports false before buildView has created the browser.
		return fBrowser == null ? false : fBrowser.isVisible();
	}

	@Override
	public void init(String name, Main main) {
		super.init(name, main);
		this.addStyleChangeListener(new IStyleChangedListener() {

			@Override
			public void onStyleChangeComplete(StyleEventType evt, View view) {
				if (evt == StyleEventType.SHOW) {
					fPager.setCurrentScreen(1, false);
					alterArticleToArticleSwiping();
				} else if (evt == StyleEventType.HIDE) {
					resetViews();
					fPager.setCurrentScreen(1, false);
					alterArticleToArticleSwiping();
				}
			}
		});
	}

	/**
	 * The pager is enabled only when the current article allows horizontal swiping and the
	 * matching preference is on. The browser swipe preference applies while the browser is
	 * visible, and the article swipe preference otherwise. The change is posted when called off
	 * the UI thread.
	 */
	private void alterArticleToArticleSwiping() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (isBrowserVisible()) {
					fPager.setEnabled(isSessionHorizontalScrollEnabled() && fPrefs.isArticleBrowserSwipeEnabled());
				} else {
					fPager.setEnabled(isSessionHorizontalScrollEnabled() && fPrefs.isArticleToAricleSwipeEnabled());
				}
			}
		};
		if (isUIThread()) {
			r.run();
		} else {
			fHandler.post(r);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		this.clearWebViewMemory(fCenterArticleView);
		this.clearWebViewMemory(fNextArticleView);
		this.clearWebViewMemory(fPrevArticleView);
	}

	/**
	 * Hides the browser and then refreshes the toolbar's navigation state to match.
	 */
	void resetBrowserView() {
		fBrowser.hideBrowser();
		configureNextPrevious();
	}

	void resetArticleViews() {
		articles.resetViews();
	}

	/**
	 * assignArrays runs first, so the slots are back in view order before the browser and article
	 * views are reset.
	 */
	void resetViews() {
		assignArrays();
		fPager.hideAnchorView(0);
		resetBrowserView();
		resetArticleViews();
		if (this.fPinchableWebContainer != null) {
			fPinchableWebContainer.reset();
		}
	}

	/**
	 * Back is offered only while the browser is visible and the center article is not a link
	 * article. This matches actionFeedlyPrevHistory, which can then return from the browser to the
	 * article. Without a visible browser, placeholder url and title values are sent.
	 */
	void configureNextPrevious() {
		boolean browserVisible = isBrowserVisible();
		boolean enablePrev = browserVisible && !articles.center().autoLoad;
		final JSONObject j = new JSONObject();
		Json.put(j, "type", "navigate");
		Json.put(j, "canGoBack", enablePrev);
		if (browserVisible) {
			Json.put(j, "url", fBrowser.getLastLoadedURL());
			Json.put(j, "title", fBrowser.getTitle());
		}
		else {
			Json.put(j, "url", "about:unknown");
			Json.put(j, "title", "Unknown");
		}
		fToolbarController.onevent(j);
	}

	/**
	 * Tells the toolbar which URL is about to load, before navigation starts.
	 */
	void configureReader(String url) {
		final JSONObject j = new JSONObject();
		Json.put(j, "type", "pre-navigate");
		Json.put(j, "url", url);
		fToolbarController.onevent(j);
	}

	@Override
	public boolean hardwareButtonPressed(String whichButton) {

		// Back is consumed only when browser history or a return to the inline article handles it.
		// The menu button is always consumed.
		if ("back".equals(whichButton) && actionFeedlyPrevHistory()) {
			return true;
		}
		if ("menu".equals(whichButton)) {
			return true;
		}
		// if this has not been handled by the ArticleController, let the default one pass
		return super.hardwareButtonPressed(whichButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PostToTwitterAction.REQUEST_CODE && resultCode == ACTIVITY_DONE) {
			Action a = getRunner().lastAction();
			if (a instanceof PostToTwitterAction) {
				execute((PostToTwitterAction) a);
			}
		}
	}

	void actionOpenPreferences() {
		getRunner().execute(new ShowPreferencesAction());
	}

	Map<String, String> getDocumentInfo() {
		return articles.center().docInfo;
	}

	/**
	 * extract runs first so docInfo matches the current browser page or article at the moment of
	 * sharing.
	 */
	void execute(ShareAction a) {
		Entry entry = articles.center();
		a.setArticle(entry.article);
		entry.extract();
		a.setDocumentInfo(entry.docInfo);
		getRunner().execute(a);
	}

	void actionFeedlyReader(String urlstr) {
		if (fBrowser != null) {
			try {
				fBrowser.load(urlstr);
			}
			catch (Exception x) {
				fLog.e("Cannot ...", "feedly reader", x);
			}
		}
	}

	boolean isLocationHTTP() {
		return fBrowser.isLocationHTTP();
	}

	boolean isNetworkLocation(String locationHttp) {
		return locationHttp != null && (locationHttp.startsWith("http://") || locationHttp.startsWith("https://"));
	}

	/**
	 * Uses the cached short link when one exists; otherwise the full URL is returned unchanged.
	 */
	String getShortURL(String urlstr) {
		String shortUrl = Streets.getInstance().getBitly().lookupInCache(urlstr); // use pre loaded
		if (shortUrl == null) {
			shortUrl = urlstr;
		}
		return shortUrl;
	}

	/**
	 * Looks the short link up by the article's resource id and falls back to the article URL.
	 */
	String getShortEntryURL() {
		Entry entry = articles.center();
		String shortURL = Streets.getInstance().getTinyFeedly().lookupInCache(entry.article.getResourceId()); // use pre loaded
		if (shortURL == null) {
			shortURL = entry.article.getUrl();
		}
		return shortURL;
	}

	/**
	 * Order matters: browser history is used first. At the start of history, a non-link article
	 * closes the browser and returns to the inline text. A link article has no inline text, so
	 * false is returned.
	 */
	boolean actionFeedlyPrevHistory() {
		if (fBrowser.isVisible()) {
			if (fBrowser.canGoBack()) {
				fBrowser.goBack();
				return true;
			} else {
				if (!articles.get(1).autoLoad) { // article was not opened as a link: go back to it
					resetBrowserView();
					return true;
				}
			}
		}
		return false;
	}

	void nextArticle() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				execute(new FeedlyAction("next"));
			}
		};
		fHandler.post(r);
	}

	void prevArticle() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				execute(new FeedlyAction("prev"));
			}
		};
		fHandler.post(r);
	}

	@Override
	public void finish(JSONObject evt) {
		super.finish(evt);
		if (fProgress != null) {
			fProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void hide(JSONObject evt) {
		super.hide(evt);
		fProgress.setVisibility(View.GONE);
	}

	class PagerListener implements HorizontalPager.OnScreenSwitchListener, PinchableWebContainer.OnUnzoomedPinchListener, Web.IPullListener {
		@Override
		public void onScreenSwitched(int screen) {
			// A swipe onto a scroll-locked slot does not rotate: the center only receives "out",
			// and the slots stay as they are.
			if (articles.get(screen).scrollLock) {
				info("scroll lock on screen %d", screen);
				broadcastOut(articles.center());
				return;
			}
			switch (screen) {
			case 0:
				fLog.i("  ==> loading PREV article");
				advanceToPrev(true);
				break;
			case 1:
				fLog.i(" ==> on screen ONE");
				break;
			case 2:
				fLog.i(" ==> loading NEXT article");
				advanceToNext(true);
				break;
			}
		}

		@Override
		public boolean onDoubleTap() {
			// Double tap closes the article only when the browser is hidden and the preference
			// allows it.
			if (isBrowserVisible()||fPrefs.isDoubleTapToCloseEnabled()==false){
				return false;
			}
			return onCloseGesture("double_tap");
		}

		@Override
		public boolean onUnzoomedPinch() {
			return onCloseGesture("pinch");
		}

		@Override
		public boolean onPull(Web v) {
			onCloseGesture("pull");
			return true;
		}

	}

	void alert_demo() {
		String js = templates_readability.T.alert();
		fLog.w(js);
		fBridge.eval(js);
	}

	@Override
	public void onevent(JSONObject evt) {
		String t = evt.optString("type", "?");
		String sender = evt.optString("__sender", "?");
		String target = evt.optString("target", null);

		if (target != null) {
			evt.remove("target");
			if (target.equals(sender)) {
				return; // ignoring
			}
			int entryIndex = articles.findEntryIndexByName(target);
			if (entryIndex < 0) {
				err(">>> cannot find %s in entries", target);
				return;
			}
			Entry entry = articles.get(entryIndex);
			entry.setMessage(evt);
			entry.controller.onevent(evt);
			return;
		}

		if ("click".equals(t)) {
			String url = evt.optString("url", "about:blank");
			this.fBrowser.load(url);
		}
		else if ("reset".equals(t)) {
			// Completes a rotation without update messages when the pager rests on a side screen.
			int nScreen = fPager.getCurrentScreen();
			switch (nScreen) {
			case 0:
				advanceToPrev(false);
				break;
			case 1:
				break;
			case 2:
				advanceToNext(false);
				break;
			}
		}
		else if ("facebook".equals(t)) {
			String event = evt.optString("session");
			if ("open".equals(event)) {
				// Shares are retried only when the last action run was a posting action of the
				// same kind.
				if (getRunner().lastAction() instanceof PostToFacebookAction) {
					execute(new PostToFacebookAction(evt));
				}
			}
		}
		else if ("sel".equals(t)) { // special event which calls back to main controller
			super.onevent(evt);
		}
		else {
			warn("unknown message received: %s --> %s", t, evt);
		}
	}

	@Override
	public void onappevent(JSONObject evt) {
		String t = evt.optString("type", null);
		if (t == null) {
			warn("dropped unknown appevent (no 'type' specified)");
			return;
		}

		fToolbarController.onappevent(evt);
		for (Entry e : articles.entries()) {
			e.controller.onappevent(evt);
		}

		if ("visibility".equals(t)) {
			String s = evt.optString("visible");
			if ("hidden".equals(s)) {
				this.assignArrays();
				this.updatePagerViews();
				this.fPager.requestLayout();
			}
		}
	}

	@Override
	protected void onActionMessage(JSONObject evt) {
		// The selector names the action, and each selector ends with a colon. Share actions go
		// through execute so they get the current docInfo. Both hide selectors call hide with a
		// null event.
		String sel = evt.optString("sel", null);
		if (sel == null) {
			return;
		}
		if ("actionFeedlySave:".equals(sel)) {
			execute(new FeedlyAction(evt, "save"));
		} else if ("actionFeedlyPocket:".equals(sel)) {
			execute(new FeedlyAction(evt, "pocket"));
		} else if ("actionFeedlyInstapaper:".equals(sel)) {
			execute(new FeedlyAction(evt, "instapaper"));
		} else if ("actionFeedlyArticleHide:".equals(sel)) {
			hide(null);
		} else if ("actionPopController:".equals(sel)) {
			hide(null);
		} else if ("actionFeedlyTwitter:".equals(sel)) {
			execute(new PostToTwitterAction(evt));
		} else if ("actionFeedlyFacebook:".equals(sel)) {
			execute(new PostToFacebookAction(evt));
		} else if ("actionFeedlyFacebookMessenger:".equals(sel)) {
			execute(new PostToFacebookMessengerAction(evt));
		} else if ("actionFeedlyGooglePlus:".equals(sel)) {
			execute(new PostToGooglePlusAction(evt));
		} else if ("actionFeedlyMail:".equals(sel)) {
			execute(new MailAction(evt));
		} else if ("actionFeedlyShare:".equals(sel)) {
			execute(new AndroidShareAction(evt));
		} else if ("actionFeedlySharePrepare:".equals(sel)) {
			execute(new ShareAction(evt));
		} else if ("actionFeedlyOpenArticleInSafari:".equals(sel)) {
			execute(new OpenInBrowserAction(evt));
		} else if ("actionFeedlyKeepUnread:".equals(sel)) {
			execute(new FeedlyAction(evt, "keep_unread"));
		} else if ("actionFeedlyPrevHistory:".equals(sel)) {
			actionFeedlyPrevHistory();
		} else if ("actionFeedlyCopyURL:".equals(sel)) {
			execute(new CopyURLAction(evt));
		} else if ("actionFeedlyReader:".equals(sel)) {
			actionFeedlyReader(evt.optString("input"));
		} else {
			warn("unhandled: %s", sel);
		}
	}

	@Override
	public void exec(String js, Object f) {
		this.err("IBridge.exec not supported by controller %s", this.getGivenName());
	}

	@Override
	public Object eval(String js) {
		this.err("IBridge.eval not supported by controller %s", this.getGivenName());
		return null;
	}

	@Override
	public void exec(String js) {
		this.err("IBridge.exec not supported by controller %s", this.getGivenName());

	}

	private void pauseViews() {
		articles.pauseViews();
		if (fBrowser != null) {
			fBrowser.onPause();
		}
	}

	private void resumeViews() {
		articles.resumeViews();
		if (fBrowser != null) {
			fBrowser.onResume();
		}
	}

	/**
	 * Pausing also happens on stop and destroy, so the web views stop their work on every
	 * lifecycle exit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pauseViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pauseViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		pauseViews();
	}

	@Override
	public void onResume(Intent src) {
		super.onResume(src);
		resumeViews();
	}

	public IBridge getBridge() {
		return this;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("feedly_article_swipe".equals(key)) {
			alterArticleToArticleSwiping();
		} else if ("feedly_pull_to_close".equals(key)) {
			if (fPrevArticleView != null) {
				fPrevArticleView.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled());
			}
			if (fCenterArticleView != null) {
				fCenterArticleView.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled());
			}
			if (fNextArticleView != null) {
				fNextArticleView.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled());
			}
			if (fBrowser!=null){
				fBrowser.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled());
			}
		}
		
	}
}
