/*
 * Runs the article session's in-app web browser: a lazily created Web view added to the host's
 * HorizontalPager. load records each requested URL on fUrlStack and loads it with the shared
 * Referer header, hopping to the UI thread when called elsewhere, and goBack replays the stack.
 * The chrome client drives the host's progress bar, while the web view client counts page loads in
 * flight to stop runaway redirects and diverts URLs that a Streets resolver recognises to video
 * playback. hideBrowser destroys the view and its stack, and showBrowser recreates it on demand.
 */
package com.welvavia.feedly;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.streets.IVideoStreamResolver;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.style.LayerStyle;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.view.Web;
import com.github.veltetor.horizontalpager.HorizontalPager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the web browser component of the Article Session.
 * 
 * Loads may be requested from any thread; they are posted to the UI thread when needed.
 */
class Browser implements DownloadListener, Web.IPullListener {

	/**
	 * Headers sent with every browser load
	 */
	static Map<String,String> EXTRA_HEADERS = new HashMap<String,String>(1);

	static {
		// Shared by every Browser, and used by load(url) whenever no headers are given.
		EXTRA_HEADERS.put("Referer", "http://feedly.com/index.html");
	}
	
	final Logger fLog = Logger.getLogger(getClass().getSimpleName() );
	
	/**
	 * Marks video URLs already being opened so a repeated tap is swallowed in
	 * shouldOverrideUrlLoading.
	 */
	final Locker locker = Locker.sInstance;
	final FeedlyPreferences fPrefs = FeedlyPreferences.INSTANCE;
	/**
	 * Holds only URLs passed to load, newest on top; links followed inside the page are not
	 * pushed.
	 */
	final Deque<String> fUrlStack = new ArrayDeque<String>();
	final BrowserChromeClient fBrowserClient;
	final BrowserWebViewClient fBrowserWebViewClient;
	final HorizontalPager fPager;
	
	final ArticleController fHost;
	
	/**
	 * Null while the browser is unloaded; loadWebView creates it and unloadWebView destroys it.
	 */
	Web	fBrowserView;

	/**
	 * Both clients outlive individual views; the chrome client is built while fBrowserView is
	 * still null and gets its view later through setWebView.
	 */
	Browser(HorizontalPager pager, ArticleController host) {
		fHost = host;
		fPager = pager;
		fBrowserWebViewClient = new BrowserWebViewClient();
		fBrowserClient = new BrowserChromeClient();
	}

	/**
	 * Only http and https count, so local pages such as assets never show the progress bar.
	 */
	boolean isNetworkLocation(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://") );
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Hands the download URL and MIME type to whichever activity can view it; without one it
		// only logs a warning.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		try {
			fHost.fMain.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			fLog.w("Couldn't find activity to view mimetype: " + mimetype);
		}
	}

	/**
	 * Create and attach the browser view.
	 */
	void loadWebView() {
		// Returns early when already loaded, so repeated showBrowser calls keep the current view
		// and stack.
		if ( fBrowserView != null ) {
			return;
		}
		fLog.i("loading browser");
		// A new view has no pages yet, so any old entries are dropped.
		fUrlStack.clear();
		fBrowserView = new Web(fHost.fMain, "browser");
		fBrowserView.setOnPullToCloseListener(this);
		fBrowserClient.setWebView(fBrowserView);
		fBrowserView.setPullToCloseEnabled(fPrefs.isPullToCloseEnabled() );
		fBrowserView.getSettings().setBuiltInZoomControls(true);
		fBrowserView.getSettings().setLoadWithOverviewMode(true);
		fBrowserView.getSettings().setUseWideViewPort(true);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			// setTextZoom needs API 14, and a fixed 100 keeps the system font scale from resizing
			// pages.
			fBrowserView.getSettings().setTextZoom(100);
		}
		fBrowserView.setWebChromeClient(fBrowserClient);
		fBrowserView.setWebViewClient(fBrowserWebViewClient);
		fBrowserView.setDownloadListener(this);
		fPager.addView(fBrowserView);
		fPager.setAnchorView(fBrowserView);
		fHost.configWebView(fBrowserView);
		LayerStyle.forView(fBrowserView).update();
	}
	
	/**
	 * Detach the browser view.
	 */
	void unloadWebView() {
		if (fBrowserView == null)
			return;
		fLog.i("unloading browser");
		// The view is detached from the pager before it is destroyed.
		fPager.removeView(fBrowserView);
		fPager.setAnchorView(null);

		// now, release the old
		fUrlStack.clear();
		fBrowserClient.setWebView(null);
		// The next view then starts the redirect check from zero.
		fBrowserWebViewClient.resetCount();
		fBrowserView.destroy();
		fBrowserView = null;
	}
	
	/**
	 * Undoes showBrowser: the view and its stack are destroyed, the article's pinch container
	 * works again, and pager swiping follows the article-to-article preference.
	 */
	void hideBrowser() {
		fHost.fProgress.setVisibility(View.GONE);
		fPager.hideAnchorView(0);
		unloadWebView();
		fHost.fPinchableWebContainer.setEnabled(true);
		fPager.setEnabled(fHost.isSessionHorizontalScrollEnabled() && fPrefs.isArticleToAricleSwipeEnabled());
	}
	
	void showBrowser() {
		loadWebView();
		fPager.showAnchorView(0);
		fHost.fPinchableWebContainer.setEnabled(false);
		// While the browser shows, pinch on the article is off and swiping follows the browser
		// swipe preference instead.
		fPager.setEnabled(fHost.isSessionHorizontalScrollEnabled() && fPrefs.isArticleBrowserSwipeEnabled());
	}
	
	boolean isVisible() {
		return fBrowserView != null && fBrowserView.getVisibility() == View.VISIBLE;
	}
	
	String getLastLoadedURL() {
		// Falls back to the view's own URL when the stack is empty.
		String url = fUrlStack.peek();
		if ( url == null ) {
			url = getUrl();
		}
		return url ;
	}
	
	String getUrl() {
		return fBrowserView != null ? fBrowserView.getUrl() : null;
	}
	
	String getTitle() {
		return fBrowserView != null ? fBrowserView.getTitle() : null;
	}
	
	void onPause() {
		// WebView.onPause and onResume are public only from API 11.
		if ( fBrowserView != null && HackPredicates.INSTANCE.isAtLeastAPI(11) ) {
			fBrowserView.onPause();
		}
	}

	void onResume() {
		if ( fBrowserView != null && HackPredicates.INSTANCE.isAtLeastAPI(11) ) {
			fBrowserView.onResume();
		}
	}

	boolean canGoBack() {
		fLog.i("can go back:"+ fUrlStack.size() );
		// Needs two entries, because the top entry is the page now shown.
		return fUrlStack.size() > 1;
	}

	boolean goBack() {
		if ( canGoBack() ) {
			// Pops the current page, then pops the previous one and reloads it, which pushes it
			// back: stack C,B,A (top C) becomes B,A showing B.
			fUrlStack.pop();
			load(fUrlStack.pop());
			return true;
		} else {
			return false;
		}
	}
	
	void load(final String url) {
		load(url,EXTRA_HEADERS);
	}
	
	void load(final String url,final Map<String,String> headers) {
		// WebView must be used on the UI thread; a posted load runs later, so the stack and view
		// change only when it does.
		if ( Utils.isUIThread() ) {
			loadOnUIThread(url, headers);
		} else {
			fPager.post( new Runnable() {
				@Override
				public void run() {
					loadOnUIThread(url,headers);
				}
			});
		}
	}

	private void loadOnUIThread(final String url, final Map<String,String> headers) {
		// Creates the view if needed, so fBrowserView is non-null for the load below.
		showBrowser();
		fUrlStack.push(url);
		fBrowserView.loadUrl(url, headers);
	}

	boolean isLocationHTTP() {
		if ( fBrowserView == null ) {
			return false;
		}
		String url = fBrowserView.getUrl();
		// A view without a URL counts as not HTTP.
		return url != null ? isNetworkLocation(url) : false;
	}
	
	
	public void setPullToCloseEnabled(boolean enabled) {
		if ( fBrowserView != null ) {
			fBrowserView.setPullToCloseEnabled(enabled);
		}
	}
	
	@Override
	public boolean onPull(Web webView) {
		// The pull-to-close gesture is passed on to the host as a close gesture named "pull".
		fHost.onCloseGesture("pull");
		return true;
	}

	class BrowserChromeClient extends ChromeClient {

		/**
		 * Repeated reports of the same progress are ignored.
		 */
		private int fLastProgress;

		BrowserChromeClient() {
			super(fBrowserView,fHost.fMain);
		}
		void setWebView(WebView webView) {
			fWebView = webView;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (fLastProgress == progress) {
				return;
			}
			fLastProgress = progress;
			// Scales 0 to 100 onto 0 to 10000: 45 becomes 4500.
			fHost.fProgress.setProgress(progress * 10000 / 100);
			// At 100 the host refreshes next and previous and hides the bar; below that the bar is
			// shown only for network URLs.
			if (progress == 100) {
				fHost.configureNextPrevious();
				fHost.fProgress.setVisibility(View.INVISIBLE);
			} else if (fHost.fProgress.getVisibility() != View.VISIBLE
					&& isNetworkLocation(view.getUrl()) ) {
				fHost.fProgress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class BrowserWebViewClient extends WebViewClient {

		synchronized int inc() {
			return ++loadingCount;
		}
		
		synchronized int dec() {
			return --loadingCount;
		}
		
		synchronized int count() {
			return loadingCount;
		}
		
		/**
		 * Page loads started but not yet finished, changed only through the synchronized methods
		 * above.
		 */
		int loadingCount = 0;

		synchronized int resetCount() {
			loadingCount = 0;
			return loadingCount;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Shows the error text, stops loading, clears the back history and zeroes the load
			// counter.
			fLog.e("loading error: ", errorCode, "; ", description, "; url=", failingUrl);
			Sign.showError(description);
			view.stopLoading();
			view.clearHistory();
			resetCount();
		}

		/**
		 * Called whenever the web view updates its visited history.
		 */
		@Override
		public void doUpdateVisitedHistory (WebView view,String url,boolean isReload) {
			super.doUpdateVisitedHistory(view,url,isReload);
			fLog.i("UPDATE-HISTORY: ", url, " isReload=", isReload);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			fLog.i("shouldOverrideUrlLoading (url): ", url );
			IVideoStreamResolver resolver = Streets.getInstance()
					.findVideoStreamResolver(url);
			if (resolver != null) {
				VideoMeta meta = resolver.getVideoMeta(url);
				String videoURL = meta.getVideoURL();
				if ( locker.isLocked(videoURL) ) {
					fLog.w("already locked playing this video ", videoURL);
					return true;
				}
				locker.lock(videoURL);
				resolver.askVideoMeta(meta.getVideoId(), new VideoPlayerTask(videoURL, fHost.getDocumentInfo()
						,fHost.fMain.getVideoPlayers()));
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each start adds one and each finish subtracts one, so a ninth start without finishes
			// counts as a redirect loop: loading stops and the counter resets.
			int c = inc();
			fLog.i("starting-loading: (", count(), "): ", url);
			if ( c > 8 ) {
				Sign.showError("Detected too many redirects or loads.");
				view.stopLoading();
				resetCount();
			}
			// prime the page with reader commands
			fHost.configureReader(url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dec();
			fLog.i("finished-loading: (", count(), "): ", url);
			// Clears the back history when the asset index root finishes loading.
			if (IConstants.ASSETS_INDEX_ROOT.equals(url)) {
				fLog.i("asset root: clearing history");
				fBrowserView.clearHistory();
			}
		}
	}

}
