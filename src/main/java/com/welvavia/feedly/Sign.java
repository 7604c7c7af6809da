package com.welvavia.feedly;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.welvavia.feedly.miro.templates_popup;
import com.welvavia.feedly.utils.Logger;

import org.json.JSONObject;

/**
 * A short message laid over the activity for a while: a sign in the middle of the screen, or
 * an error or message bar at the bottom, drawn from the templates_popup pages. The static forms
 * can be called from any thread; they use the activity the preferences were given.
 */
public class Sign {

	public static final int DEFAULT_DURATION = 2000;

	/** the tag of the overlay's view */
	public static final String TAG = "sign";

	static final Logger sLog = Logger.getLogger("sign");
	/**
	 * Every present posts to the main looper, so the views below are only touched on the UI
	 * thread, whatever thread called.
	 */
	static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Main fMain;
	private final String fHtml;
	private int fDuration = DEFAULT_DURATION;

	public Sign(Main main, String html) {
		fMain = main;
		fHtml = html;
	}

	/** reads "duration" (ms) */
	public void setJson(JSONObject json) {
		if (json != null) {
			// A missing or non-numeric "duration" keeps the current value.
			fDuration = json.optInt("duration", fDuration);
		}
	}

	public void show() {
		// Heights are in dp and become pixels through the display density: 80 dp at density 2.0 is
		// 160 px.
		present(templates_popup.T.sign(fHtml), 80, Gravity.CENTER);
	}

	public void error() {
		present(templates_popup.T.error(fHtml), 33, Gravity.BOTTOM);
	}

	public void message() {
		present(templates_popup.T.message(fHtml), 24, Gravity.BOTTOM);
	}

	void present(final String page, final int heightDp, final int gravity) {
		sHandler.post(new Runnable() {
			public void run() {
				final ViewGroup top = fMain.top();
				if (top == null) {
					sLog.w("no window for the sign: ", fHtml);
					return;
				}
				final WebView view = new WebView(fMain);
				view.setTag(TAG);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.loadDataWithBaseURL(IConstants.ASSETS_INDEX_ROOT, page, "text/html", "UTF-8", null);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2pixels(heightDp), gravity);
				top.addView(view, lp);
				// Each sign removes and destroys only its own view after fDuration ms, so
				// overlapping signs stack rather than replace each other.
				sHandler.postDelayed(new Runnable() {
					public void run() {
						top.removeView(view);
						view.destroy();
					}
				}, fDuration);
			}
		});
	}

	static void post(String text, int kind) {
		Main main = FeedlyPreferences.INSTANCE.getMain();
		if (main == null) {
			sLog.w("no activity for the sign: ", text);
			return;
		}
		Sign sign = new Sign(main, text);
		// 0 is the centred sign, 1 the error bar, any other kind the message bar.
		if (kind == 0) {
			sign.show();
		} else if (kind == 1) {
			sign.error();
		} else {
			sign.message();
		}
	}

	public static void showSign(String text) {
		post(text, 0);
	}

	public static void showError(String text) {
		post(text, 1);
	}

	public static void showWarning(String text) {
		// Warnings use the error bar's look.
		post(text, 1);
	}

	public static void showMessage(String text) {
		post(text, 2);
	}
}
