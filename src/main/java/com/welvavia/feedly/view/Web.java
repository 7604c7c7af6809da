package com.welvavia.feedly.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.welvavia.feedly.style.PullStyle;
import com.welvavia.feedly.utils.Logger;

/**
 * The app's WebView: tells where its page stands against the edges, turns a pull down past the
 * top into a refresh or a close, reports a long press on text as a highlight and saves an image
 * on a long press (asking for the storage permission, request code 2, when it lacks it).
 */
public class Web extends WebView {

	public interface IPullListener {
		boolean onPull(Web view);
	}

	public interface HighlightHandler {
		void onHighlight();
	}

	/** how far (dp) a pull must go to count */
	static final int PULL_DP = 80;

	/** height (dp) of the bar shown while the page refreshes */
	static final int REFRESH_BAR_DP = 4;

	final Logger fLog;
	private boolean fPullToRefresh;
	private PullStyle fPullStyle;
	private IPullListener fRefreshListener;
	private boolean fPullToClose;
	private IPullListener fCloseListener;
	private HighlightHandler fHighlightHandler;
	private boolean fSaveImages;
	private boolean fRefreshBarShown;
	/**
	 * Starts true so a pull works before any scroll has been reported.
	 */
	private boolean fAtTop = true;
	/**
	 * -1 means no pull is under way; otherwise the y of the press.
	 */
	private float fDownY = -1;
	private final Paint fBarPaint = new Paint();

	public Web(Context context, String name) {
		super(context);
		fLog = Logger.getLogger("web." + name);
		init();
	}

	public Web(Context context, AttributeSet attrs) {
		super(context, attrs);
		fLog = Logger.getLogger("web." + getId());
		init();
	}

	private void init() {
		fBarPaint.setColor(Color.rgb(0x2B, 0xB2, 0x4C));
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onLongPress();
			}
		});
	}

	//-------------------------------------------------------------------------
	// edges
	//-------------------------------------------------------------------------

	public boolean atLeftEdge() {
		return !canScrollHorizontally(-1);
	}

	public boolean atRightEdge() {
		return !canScrollHorizontally(1);
	}

	public boolean atTopEdge() {
		return fAtTop;
	}

	public boolean atBottomEdge() {
		return !canScrollVertically(1);
	}

	/** the scroll position has changed (or is re-sent) */
	public void onScrollChanged(int x, int y) {
		// Zero or a negative scroll counts as the top.
		fAtTop = y <= 0;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		onScrollChanged(l, t);
	}

	//-------------------------------------------------------------------------
	// pulls
	//-------------------------------------------------------------------------

	public void setPullToRefreshEnabled(boolean enabled, PullStyle style) {
		fPullToRefresh = enabled;
		fPullStyle = style;
	}

	public void setOnPullToRefreshListener(IPullListener listener) {
		fRefreshListener = listener;
	}

	public void setPullToCloseEnabled(boolean enabled) {
		fPullToClose = enabled;
	}

	public void setOnPullToCloseListener(IPullListener listener) {
		fCloseListener = listener;
	}

	/** takes away the refresh bar once the page has refreshed */
	public void hideRefreshBar(boolean animate) {
		fRefreshBarShown = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press that starts at the top edge can become a pull.
			fDownY = atTopEdge() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// Only downward travel counts, scaled by density: 80 dp on a density-2 screen is 160
			// px.
			if (fDownY >= 0 && ev.getY() - fDownY > PULL_DP * getResources().getDisplayMetrics().density) {
				// Cleared before the listeners run, so one gesture fires at most one pull.
				fDownY = -1;
				if (onPulled()) {
					// A handled pull keeps the up event from the WebView.
					return true;
				}
			}
			fDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			fDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A pull past the top: a refresh when the window's top pull refreshes, else a close.
	 */
	boolean onPulled() {
		// Refresh is tried first, so with both enabled a refresh pull never closes.
		if (fPullToRefresh && fPullStyle != null && fPullStyle.getPullType() == PullStyle.EPullType.REFRESH
				&& fRefreshListener != null) {
			// Shown before the listener runs; it stays until hideRefreshBar or reset.
			fRefreshBarShown = true;
			invalidate();
			return fRefreshListener.onPull(this);
		}
		if (fPullToClose && fCloseListener != null) {
			return fCloseListener.onPull(this);
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fRefreshBarShown) {
			float h = REFRESH_BAR_DP * getResources().getDisplayMetrics().density;
			// Drawn at the scroll offsets so the bar stays at the top of the visible area.
			canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + h, fBarPaint);
		}
	}

	//-------------------------------------------------------------------------
	// long press: highlight or save an image
	//-------------------------------------------------------------------------

	public void setHighlightHandler(HighlightHandler handler) {
		fHighlightHandler = handler;
	}

	public void setSaveImagesEnabled(boolean enabled) {
		fSaveImages = enabled;
	}

	boolean onLongPress() {
		HitTestResult hit = getHitTestResult();
		// A null hit is treated as an unknown type, so it never saves an image.
		int type = hit == null ? HitTestResult.UNKNOWN_TYPE : hit.getType();
		// Only image hits are saved; hit cannot be null here.
		if (fSaveImages && (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			saveImage(hit.getExtra());
			return true;
		}
		if (fHighlightHandler != null) {
			fHighlightHandler.onHighlight();
		}
		// the WebView goes on to select the text
		return false;
	}

	/**
	 * Downloads the image into the Pictures folder; without the storage permission it is asked
	 * for instead (request code 2, answered in Main.onRequestPermissionsResult).
	 */
	void saveImage(String url) {
		if (url == null) {
			return;
		}
		Context ctx = getContext();
		// Only API 23 to 28 are checked; below 23 the permission is granted at install.
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
				&& ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A non-Activity context cannot ask, and the image is not saved either way; the user
			// has to long press again.
			if (ctx instanceof Activity) {
				((Activity) ctx).requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
			return;
		}
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The file takes the last path segment of the URL as its name.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		fLog.i("saving image ", url);
	}

	/** back to the state of a fresh view: no pull under way, no refresh bar, at the top */
	public void reset() {
		fDownY = -1;
		fRefreshBarShown = false;
		fAtTop = true;
		// Also scrolls back, so the edge state matches the content.
		scrollTo(0, 0);
	}
}
