package com.welvavia.feedly;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.welvavia.feedly.bridge.IBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.ILog;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A window of the app: a content view attached to the main activity, shown and hidden with the
 * effect its style names, registered by name with the window manager (WM), and talking to its
 * page through a bridge. Controllers are created by class, so each has a public no-arg
 * constructor; init(name, main) binds them to the activity.
 */
public class Controller implements IBridge, ILog {

	/** default show/hide effect duration, used when the style gives none */
	static final int DEFAULT_EFFECT_MS = 300;

	protected Main fMain;
	protected final Logger fLog = Logger.getLogger(getClass().getSimpleName());
	/**
	 * Posts go to the main thread, so the delayed SHOW and HIDE steps touch views on the UI
	 * thread.
	 */
	protected final Handler fHandler = new Handler(Looper.getMainLooper());
	protected final StyleManager fStyleManager = new StyleManager();
	protected JSONObject fJsonArg;
	/**
	 * Never null: setMainJson turns null into an empty object.
	 */
	protected JSONObject fMainJson = new JSONObject();
	protected IBridge fBridge;
	protected ViewGroup fContentView;
	protected final FeedlyPreferences fPrefs = FeedlyPreferences.INSTANCE;

	private String fGivenName;
	private Controller fParent;
	private URI fURI;
	private int fLayoutRes;
	/**
	 * Copied before each notification, so a listener may add listeners while it is being called.
	 */
	private final List<IStyleChangedListener> fStyleListeners = new ArrayList<IStyleChangedListener>();
	private final Set<String> fHardwareEvents = new HashSet<String>();

	/**
	 * The window style plus whether the window is shown.
	 */
	public static class StyleManager {
		private final WMStyle fWindowStyle = new WMStyle();
		/**
		 * Written by show, hide and finish; hide's delayed step reads it to learn whether a show
		 * came in between.
		 */
		boolean fShown;

		public WMStyle getWindowStyle() {
			return fWindowStyle;
		}

		public boolean isShown() {
			return fShown;
		}
	}

	public Controller() {
	}

	/**
	 * fMain is set before container(), which builds the root view with the activity as its
	 * context.
	 */
	public void init(String name, Main main) {
		fMain = main;
		setGivenName(name);
		container();
	}

	public String getGivenName() {
		return fGivenName;
	}

	public void setGivenName(String name) {
		fGivenName = name;
		// The style carries the same name; finish sets both to null.
		getStyle().setGivenName(name);
	}

	public Main getMain() {
		return fMain;
	}

	public void setMain(Main main) {
		fMain = main;
	}

	public boolean isMain() {
		return false;
	}

	public Controller getParent() {
		return fParent;
	}

	public void setParent(Controller parent) {
		fParent = parent;
	}

	public void setJson(JSONObject json) {
		fJsonArg = json;
	}

	public void setMainJson(JSONObject json) {
		fMainJson = json == null ? new JSONObject() : json;
	}

	public JSONObject getMainJson() {
		return fMainJson;
	}

	/**
	 * Reads the window style keys (effectName, gravity, sizes, margins, shadow, border, ...) and
	 * lays the window out again when it is attached.
	 */
	public void updateStyle(JSONObject json) {
		getStyle().updateStyle(json);
		// A detached window is laid out later by attachView.
		if (fContentView != null && fContentView.getParent() != null) {
			layoutWindow();
		}
	}

	public URI getURI() {
		return fURI;
	}

	public void setURI(URI uri) {
		fURI = uri;
	}

	public WMStyle getStyle() {
		return fStyleManager.getWindowStyle();
	}

	public void addStyleChangeListener(IStyleChangedListener listener) {
		fStyleListeners.add(listener);
	}

	void fireStyleChange(StyleEventType type) {
		for (IStyleChangedListener l : new ArrayList<IStyleChangedListener>(fStyleListeners)) {
			l.onStyleChangeComplete(type, fContentView);
		}
	}

	//-------------------------------------------------------------------------
	// views
	//-------------------------------------------------------------------------

	public void buildView() {
		container();
	}

	/** the window's root view, made on first use (PopupController never calls buildView here) */
	private ViewGroup container() {
		// Made lazily; setContentView(View) may later swap in another root.
		if (fContentView == null) {
			fContentView = new FrameLayout(fMain);
		}
		return fContentView;
	}

	/**
	 * Adds the window to the activity's content, hidden until show(). While the splash screen is
	 * up, the window goes behind it.
	 */
	public void attachView() {
		ViewGroup top = fMain.top();
		// A view can have only one parent, so it leaves any other parent before it is added here.
		if (fContentView.getParent() != top) {
			if (fContentView.getParent() != null) {
				((ViewGroup) fContentView.getParent()).removeView(fContentView);
			}
			// A window not yet shown stays GONE, so it does not appear before show() runs its
			// effect.
			if (!fStyleManager.isShown()) {
				fContentView.setVisibility(View.GONE);
			}
			if (top.findViewById(R.id.splashFrame) != null) {
				// Index 0 is the bottom of the z-order, which keeps the window under the splash
				// frame.
				top.addView(fContentView, 0);
			} else {
				top.addView(fContentView);
			}
		}
		// Runs even when the view was already attached, so style changes still take effect.
		layoutWindow();
	}

	/**
	 * Sizes and places the window from its style for the current orientation.
	 */
	void layoutWindow() {
		WMStyle style = getStyle();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		WMDim dim = landscape ? style.getLandscapeStyle() : style.getPortraitStyle();
		style.view = fContentView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		View parent = (View) fContentView.getParent();
		// Once the parent has a size, the computed frame's outer size is used on each axis whose
		// content size is above 0. Before that, the stored content size is used only when it is
		// above 1 pixel. An axis that gets neither stays MATCH_PARENT.
		if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
			Frame f = dim.frame();
			if (f.contentWidth > 0) {
				lp.width = (int) f.width;
			}
			if (f.contentHeight > 0) {
				lp.height = (int) f.height;
			}
		} else {
			if (dim.frame.contentWidth > 1) {
				lp.width = (int) dim.frame.contentWidth;
			}
			if (dim.frame.contentHeight > 1) {
				lp.height = (int) dim.frame.contentHeight;
			}
		}
		// The style adjusts the params before they are set on the view.
		style.applyToFrameLayout(lp, landscape);
		style.apply(fContentView, landscape);
		fContentView.setLayoutParams(lp);
	}

	/**
	 * Puts the view into the window. A view that already has its place in another window's
	 * layout (an article's web views) stays there and becomes this window's view.
	 */
	public void setContentView(View view) {
		// Cleared so that a later setContentView(int), even with the same layout, inflates again.
		fLayoutRes = 0;
		if (view.getParent() != null && view.getParent() == fContentView) {
			return;
		} else if (view.getParent() != null && view instanceof ViewGroup) {
			fContentView = (ViewGroup) view;
			return;
		}
		container().removeAllViews();
		fContentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the layout into the window. Controllers call this on each buildView, so a layout
	 * that is already there is kept with the views they hold on to.
	 */
	public void setContentView(int layoutRes) {
		// Same layout and still filled: views that subclasses hold references to stay valid.
		if (layoutRes == fLayoutRes && container().getChildCount() > 0) {
			return;
		}
		fLayoutRes = layoutRes;
		container().removeAllViews();
		LayoutInflater.from(fMain).inflate(layoutRes, fContentView, true);
	}

	public View findViewById(int id) {
		return fContentView == null ? null : fContentView.findViewById(id);
	}

	public View getView() {
		return fContentView;
	}

	protected WebView getWebView() {
		// No web view by default; subclasses that have one override this.
		return null;
	}

	public void configWebView(WebView web) {
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		// setTextZoom exists from API 14. 100 fixes the page text at 100 percent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			s.setTextZoom(100);
		}
	}

	public Context getApplicationContext() {
		return fMain.getApplicationContext();
	}

	public Resources getResources() {
		return fMain.getResources();
	}

	public boolean isShown() {
		return fStyleManager.isShown();
	}

	public boolean isViewVisible() {
		return fContentView != null && fContentView.getVisibility() == View.VISIBLE;
	}

	//-------------------------------------------------------------------------
	// visibility
	//-------------------------------------------------------------------------

	int effectMillis() {
		double d = getStyle().effectDuration;
		// Seconds in the style become milliseconds, e.g. 0.25 gives 250. Zero or negative gives
		// 300.
		return d > 0 ? (int) (d * 1000) : DEFAULT_EFFECT_MS;
	}

	Animation effect(boolean in) {
		VisibilityAnimationType type = getStyle().getEffect();
		// Offsets are fractions of the view's own size. Entering moves from 1 (one full size away)
		// to 0 (in place), and leaving moves from 0 to 1.
		float from = in ? 1f : 0f, to = in ? 0f : 1f;
		int rel = Animation.RELATIVE_TO_SELF;
		Animation a;
		// No effect means null, and callers then act with a delay of 0.
		if (type == null || type == VisibilityAnimationType.NONE) {
			return null;
		}
		switch (type) {
		case ZOOM:
			// Scales between 80% and 100% around the view's centre.
			a = in ? new ScaleAnimation(0.8f, 1f, 0.8f, 1f, rel, 0.5f, rel, 0.5f)
					: new ScaleAnimation(1f, 0.8f, 1f, 0.8f, rel, 0.5f, rel, 0.5f);
			break;
		case SLIDE_UP:
			// Enters from below and leaves downward; SLIDE_DOWN negates the offsets to use the top
			// edge instead.
			a = new TranslateAnimation(rel, 0, rel, 0, rel, from, rel, to);
			break;
		case SLIDE_DOWN:
			a = new TranslateAnimation(rel, 0, rel, 0, rel, -from, rel, -to);
			break;
		case SLIDER:
		case SLIDE_LEFT:
			a = new TranslateAnimation(rel, from, rel, to, rel, 0, rel, 0);
			break;
		case SLIDE_RIGHT:
			a = new TranslateAnimation(rel, -from, rel, -to, rel, 0, rel, 0);
			break;
		default:
			// Any other effect type fades.
			a = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			break;
		}
		a.setDuration(effectMillis());
		return a;
	}

	/**
	 * Shows the window with its effect and puts it on top of the activity's stack. The SHOW
	 * listeners run once the effect is over.
	 */
	public void show() {
		if (fContentView.getParent() == null) {
			attachView();
		}
		// Set before anything else, so a hide still waiting on its effect sees it and leaves the
		// view visible.
		fStyleManager.fShown = true;
		fContentView.setVisibility(View.VISIBLE);
		fContentView.bringToFront();
		// bringToFront put the window above the splash, so the splash is raised again to keep
		// covering it.
		View splash = fMain.top().findViewById(R.id.splashFrame);
		if (splash != null) {
			splash.bringToFront();
		}
		Animation a = effect(true);
		if (a != null) {
			fContentView.startAnimation(a);
		}
		fMain.safePush(this);
		fHandler.postDelayed(new Runnable() {
			public void run() {
				fireStyleChange(StyleEventType.SHOW);
			}
		}, a == null ? 0 : a.getDuration());
	}

	/**
	 * Hides the window with its effect and takes it off the activity's stack.
	 */
	public void hide(JSONObject evt) {
		fStyleManager.fShown = false;
		if (fMain.safePop(this) == null) {
			fMain.fControllers.remove(this);
		}
		Animation a = effect(false);
		// A window that is not visible is not animated out.
		if (a != null && fContentView.getVisibility() == View.VISIBLE) {
			fContentView.startAnimation(a);
		}
		fHandler.postDelayed(new Runnable() {
			public void run() {
				// A show() during the effect sets fShown again, so this neither hides the view nor
				// fires HIDE.
				if (!fStyleManager.fShown) {
					fContentView.setVisibility(View.GONE);
					fireStyleChange(StyleEventType.HIDE);
				}
			}
		}, a == null ? 0 : a.getDuration());
	}

	/**
	 * Closes the window: off the stack and out of the activity. The name is cleared, which also
	 * takes it out of the window manager; a caller that reuses the controller names it again.
	 */
	public void finish(JSONObject evt) {
		fStyleManager.fShown = false;
		if (fMain.safePop(this) == null) {
			fMain.fControllers.remove(this);
		}
		if (fContentView != null) {
			// Stops a running show or hide effect before the view is removed.
			fContentView.clearAnimation();
			if (fContentView.getParent() != null) {
				((ViewGroup) fContentView.getParent()).removeView(fContentView);
			}
		}
		// CLOSE is fired before the name is cleared, so listeners can still read it.
		fireStyleChange(StyleEventType.CLOSE);
		setGivenName(null);
	}

	//-------------------------------------------------------------------------
	// bridge
	//-------------------------------------------------------------------------

	@Override
	public void exec(String js) {
		if (fBridge != null) {
			fBridge.exec(js);
		}
	}

	@Override
	public void exec(String fn, Object arg) {
		if (fBridge != null) {
			fBridge.exec(fn, arg);
		}
	}

	@Override
	public Object eval(String js) {
		return fBridge == null ? null : fBridge.eval(js);
	}

	/**
	 * Sends an event to the page; a "sel" event is an action for this controller instead.
	 */
	@Override
	public void onevent(JSONObject evt) {
		// optString gives "" for a missing type. Only an explicit "sel" stays native and never
		// reaches the page.
		if ("sel".equals(evt.optString("type"))) {
			onActionMessage(evt);
		} else if (fBridge != null) {
			fBridge.onevent(evt);
		}
	}

	@Override
	public void onappevent(JSONObject evt) {
		if (fBridge != null) {
			fBridge.onappevent(evt);
		}
	}

	@Override
	public void setupBridge() {
		if (fBridge != null) {
			fBridge.setupBridge();
		}
	}

	/**
	 * Sends an app event to this window and to the windows it opened.
	 */
	public void onappeventGrouped(JSONObject evt) {
		onappevent(evt);
		// Only windows whose parent is this one get the event; windows they opened in turn do not.
		for (Controller c : WM.allControllers()) {
			if (c != this && c.getParent() == this) {
				c.onappevent(evt);
			}
		}
	}

	/**
	 * Sends the user settings to the page again, as {type: "settings", settings: {...}}.
	 */
	public void pushUserSettings() {
		JSONObject settings = new JSONObject();
		// Level 1 adds the app version and screen density. Subclass values are put afterwards and
		// replace prefs values that share a key.
		fPrefs.push(settings, 1);
		contributeUserSettings(settings);
		JSONObject evt = new JSONObject();
		Json.put(evt, "type", "settings");
		Json.put(evt, "settings", settings);
		onappevent(evt);
	}

	public void contributeUserSettings(JSONObject settings) {
	}

	protected void onActionMessage(JSONObject evt) {
	}

	public void clearAllWebViewCaches() {
	}

	//-------------------------------------------------------------------------
	// hardware keys and activity callbacks
	//-------------------------------------------------------------------------

	/**
	 * Called by the page ($post("registerHardwareButton", "back")) to receive a hardware button
	 * as {type: "hardwareButton", button: name}.
	 */
	public void registerHardwareButton(Object[] args) {
		// Null, empty or non-string arguments are ignored; a button registered twice is kept once.
		if (args != null && args.length > 0 && args[0] instanceof String) {
			fHardwareEvents.add((String) args[0]);
		}
	}

	public boolean isRegisteredHardwareEvent(String button) {
		return fHardwareEvents.contains(button);
	}

	/**
	 * A registered button goes to the page. Otherwise Back finishes a window that handles it and
	 * hides any other window but the main one.
	 */
	public boolean hardwareButtonPressed(String button) {
		// A registered button goes to the page even when it is "back", and then counts as handled.
		if (isRegisteredHardwareEvent(button)) {
			JSONObject evt = new JSONObject();
			Json.put(evt, "type", "hardwareButton");
			Json.put(evt, "button", button);
			onevent(evt);
			return true;
		}
		if ("back".equals(button)) {
			if (handlesBack()) {
				finish(null);
				return true;
			}
			// The main window is never hidden here; false leaves Back to the caller.
			if (!isMain() && isShown()) {
				hide(null);
				return true;
			}
		}
		return false;
	}

	protected boolean handlesBack() {
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onConfigurationChanged(Configuration config) {
	}

	public void onRotate(int width, int height) {
		// Width and height are unused: layoutWindow reads the orientation from the resources.
		if (fContentView != null && fContentView.getParent() != null) {
			layoutWindow();
		}
	}

	public void onResume(Intent intent) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onRestart() {
	}

	public void onPark() {
	}

	//-------------------------------------------------------------------------
	// logging
	//-------------------------------------------------------------------------

	@Override
	public void info(String fmt, Object... args) {
		// fmt is a format string, so a literal percent sign must be written as %%.
		fLog.i(String.format(fmt, args));
	}

	@Override
	public void warn(String fmt, Object... args) {
		fLog.w(String.format(fmt, args));
	}

	public void err(String fmt, Object... args) {
		fLog.e(String.format(fmt, args));
	}

	public boolean isUIThread() {
		return Utils.isUIThread();
	}

	@Override
	public String toString() {
		// The name shows as null after finish.
		return getClass().getSimpleName() + "[" + fGivenName + "]";
	}
}
