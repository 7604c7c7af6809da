package com.welvavia.feedly;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.welvavia.feedly.utils.Logger;

class ChromeClient extends WebChromeClient {

	// 3 MB
	final private static long ORIGIN_DEFAULT_QUOTA = 3 * 1024 * 1024;

	final Main fMain;
	WebView fWebView;
	private View fVideoProgressView;
	protected Logger fLog = Logger.getLogger(getClass().getSimpleName());

	ChromeClient(WebView webView, Main main) {
		fWebView = webView;
		fMain = main;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		fLog.consoleLog(cm);
		// Returning true marks the message as handled, so WebView does not log it again itself.
		return true;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {

		fLog.i("Received onExceededDatabaseQuota for ", url, ":",
				databaseIdentifier, "(current quota: ", currentQuota,
				", total used quota: ", totalUsedQuota, ")");

		// Always grants the same fixed quota; the new size does not grow with estimatedSize or
		// currentQuota.
		quotaUpdater.updateQuota(ORIGIN_DEFAULT_QUOTA);

		fLog.i("onExceededDatabaseQuota set new quota to ", ORIGIN_DEFAULT_QUOTA);
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Created once and reused, so every video load shows the same progress bar.
		if (fVideoProgressView == null) {
			fVideoProgressView = new ProgressBar(fMain);
		}
		return fVideoProgressView;
	}

	@Override
	public void onHideCustomView() {
		super.onHideCustomView();
		// Lets our own player finish and tear down its view after WebView hides the custom view.
		fMain.getVideoPlayers().finishHTML5Video();
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// On older releases only Chromium video views skip the ViewGroup path below; other views
		// are unwrapped there.
		if (HackPredicates.INSTANCE.isAtLeastAPI(20)) {
			// API 20 and later: the view is handed over as is.
			onShowCustomViewPostKitKat(view, callback);
		} else {
			// Older: Chromium video views are handled the same way,
			// everything else goes through the ViewGroup path.
			Class<? extends View> clazz = view.getClass();
			if (HackPredicates.INSTANCE.isChromiumBrowserVideoView(clazz)) {
				onShowCustomViewPostKitKat(view, callback);
			} else {
				onShowCustomViewPreKitKat(view, callback);
			}
		}
	}

	private void onShowCustomViewPostKitKat(View view, CustomViewCallback callback) {
		fLog.d("Video (PostKitKat) starting");
		Class<? extends View> clazz = view.getClass();
		fLog.d("HTML5 (PostKitKat) Video starting - ", clazz);
		// Pass the video view itself to our player to display.
		final CustomViewCallback finalCallback = callback;
		HTML5VideoController.FinishCallback controllerCallback =
				new HTML5VideoController.FinishCallback() {
			@Override
			public void onFinished() {
				// Tells WebView the custom view is gone once our player finishes, so it can
				// restore the page.
				finalCallback.onCustomViewHidden();
			}
		};
		fMain.getVideoPlayers().playHTML5Video(fWebView, view, controllerCallback);
	}

	private void onShowCustomViewPreKitKat(View view, CustomViewCallback callback) {
		// Views that are not ViewGroups are ignored, and the callback is never invoked for them.
		if (!(view instanceof ViewGroup)) {
			// Only ViewGroups are handled here.
			return;
		}

		fLog.d("Video starting");
		ViewGroup vg = (ViewGroup)view;
		// The focused child tells what kind of video it is.
		View focusedChild = vg.getFocusedChild();
		// If the focused child is neither a VideoView nor a SurfaceView, nothing is played.
		if (focusedChild instanceof VideoView) {
			fLog.d("Video starting - VideoView");
			VideoView videoView = (VideoView)focusedChild;

			// remove the video view from the viewgroup so we can put
			// it on our own viewgroup with controls on top of it.
			vg.removeView(videoView);

			// Tell the WebView when our player finishes.
			final CustomViewCallback finalCallback = callback;
			VideoController.FinishCallback controllerCallback =
					new VideoController.FinishCallback() {
				@Override public void onFinished() {
					finalCallback.onCustomViewHidden();
				}
			};
			fMain.getVideoPlayers().playVideo(videoView,
					controllerCallback);
		} else if (focusedChild instanceof SurfaceView) {
			// For HTML5 video the SurfaceView is put on
			// a custom view with custom controls.

			Class<? extends View> clazz = focusedChild.getClass();
			// The view must be removed from its parent before the player adds it to another
			// ViewGroup, since a view can have only one parent.
			fLog.d("HTML5 Video (?) starting - ", clazz);
			// remove from viewgroup in preparation of playing this
			// video.
			vg.removeView(focusedChild);

			// Tell the WebView when our player finishes.
			final CustomViewCallback finalCallback = callback;
			HTML5VideoController.FinishCallback controllerCallback =
					new HTML5VideoController.FinishCallback() {
				@Override
				public void onFinished() {
					finalCallback.onCustomViewHidden();
				}
			};
			fMain.getVideoPlayers().playHTML5Video(fWebView,
					focusedChild, controllerCallback);
		}
	}

}
