/*
 * Hosts a WebView inside a controller window and loads its content. buildView creates a Web if no
 * WebView was set and runs buildView0 only on the first call, then calls load on every call.
 * buildView0 sets up the optional swipe-to-close wrapper, pull-to-refresh, focus handling, the
 * client hooks and the TwoWayBridge. load chooses a loading path from the URI scheme or host, or
 * falls back to inline HTML, and it needs the bridge that buildView0 creates. Style events reset
 * the gesture on hide and destroy the WebView on close, and lifecycle callbacks pause or resume
 * the WebView.
 */
package com.welvavia.feedly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_wm;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.PullStyle;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.IEnabled;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.view.CloseGestureLayout;
import com.welvavia.feedly.view.Web;

import welvavia.miro.TemplateRegistry;

import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

/**
 * A custom WebView or chrome-client hook takes effect only if it is set before the first
 * buildView. The WebViewClient hook is read at each callback, so it can change at any time.
 */
public class WebController extends Controller implements IConstants, SharedPreferences.OnSharedPreferenceChangeListener {
    /** denotes point of injection */
    static final String BRIDGE_INJECTION_MARKER = "<!--inject.bridge-->";

    /**
     * A shared, prebuilt app event that onLowMemory sends through the bridge.
     */
    static JSONObject MEMORY_WARNING = Json.parse("{type:\"memoryWarning\"}");
    WebView fWebView;
    WebViewClient fWebViewClientHook;
    WebChromeClient fWebChromeClientHook;
    private TwoWayBridge fWebBridge;
    /**
     * Set after the first buildView, so later builds skip buildView0 and only reload content.
     */
    private boolean fBuilt = false;
    private CloseGestureLayout fCloseGestureView;
    /**
     * Inline HTML from setBootstrapContent. load uses it as the fallback page and also passes it
     * as input to miro templates.
     */
    private String fHtml = null;
    private boolean fRedirectLinks = false;

    @Override
    public void init(String label, Main main) {
        super.init(label, main);
        // defaults
        fStyleManager.getWindowStyle().setEffect(VisibilityAnimationType.FADE);
        // listen
        addStyleChangeListener(new IStyleChangedListener() {
            @Override
            public void onStyleChangeComplete(StyleEventType what, View view) {
                // Clears any partial drag on hide, so the next show starts with the layout in its
                // resting position.
                if (what == StyleEventType.HIDE && fCloseGestureView != null) {
                    fCloseGestureView.resetCloseState();
                }
                // Below API 19, showing the window sends the current scroll offsets back into
                // Web's onScrollChanged.
                if (Build.VERSION.SDK_INT < 19 && what == StyleEventType.SHOW && fWebView instanceof Web) {
                    ((Web) fWebView).onScrollChanged(fWebView.getScrollX(), fWebView.getScrollY());
                }
                // The WebView is destroyed on close, so this controller's web content cannot be
                // shown again afterwards.
                if (what == StyleEventType.CLOSE) {
                    fWebView.destroy();
                }
            }
        });
    }

    @Override
    protected WebView getWebView() {
        return fWebView;
    }

    public void setWebView(WebView web) {
        fWebView = web;
    }

    public void setWebViewClientHook(WebViewClient client) {
        fWebViewClientHook = client;
    }

    public void setWebChromeClientHook(WebChromeClient client) {
        fWebChromeClientHook = client;
    }

    public void setRedirectLinks(boolean yes) {
        this.fRedirectLinks = yes;
    }

    void setFocusable(boolean focusable) {
        fWebView.setFocusable(focusable);
        fWebView.setFocusableInTouchMode(focusable);
    }

    @Override
    public void setJson(JSONObject arg) {
        super.setJson(arg);
        // An "html" value may be a URL string or raw markup; setBootstrapContent decides which.
        String html = arg.optString("html", null);
        if (html != null) {
            setBootstrapContent(html);
        }
        // This applies only to an existing WebView. Before the build, buildView0 reads the same
        // "focusable" key from fJsonArg.
        if (fWebView != null) {
            boolean focusable = arg.optBoolean("focusable", fWebView.isFocusable());
            fWebView.setFocusableInTouchMode(focusable);
            fWebView.setFocusable(focusable);
        }
    }

    @Override
    public void updateStyle(JSONObject json) {
        super.updateStyle(json);
        // push to refresh settings
        if (fStyleManager.getWindowStyle().getTopPullStyle() != null) {
            fLog.i("top pull enabled: ", fStyleManager.getWindowStyle().getTopPullEnabled());
            ((Web) fWebView).setPullToRefreshEnabled(fStyleManager.getWindowStyle().getTopPullEnabled(),
                    fStyleManager.getWindowStyle().getTopPullStyle());
        }
    }

    /**
     * Hides the pull-to-refresh bar opened by onPull, passing whether the window is currently
     * shown.
     */
    public void refreshDone(Object[] args) {
        ((Web) fWebView).hideRefreshBar(fStyleManager.isShown());
    }

    private void buildView0() {
        fWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        fWebView.setTag(getGivenName());
        boolean focusable = true;
        if (fJsonArg != null) {
            // If the key is absent, the WebView's current focusable value is kept.
            focusable = fJsonArg.optBoolean("focusable", fWebView.isFocusable());
        }
        fWebView.setFocusableInTouchMode(focusable);
        fWebView.setFocusable(focusable);

        configWebView(fWebView);
        fWebBridge = new TwoWayBridge(this, fWebView);
        // The bridge is stored both as the typed field and as the base-class fBridge used by the
        // gesture, highlight and memory callbacks.
        fBridge = fWebBridge;

        // The WebView is the window content unless a close-gesture wrapper replaces it below.
        ViewGroup windowContentView = fWebView;
        // exit gesture, direction follows the slide animation
        boolean closeGesture = fStyleManager.getWindowStyle().getHideGestureEnabled()
                || fStyleManager.getWindowStyle().getCloseGestureEnabled();
        if (closeGesture) {
            CloseGestureLayout.CloseDirection direction = null;
            VisibilityAnimationType effect = fStyleManager.getWindowStyle().getEffect();
            // The swipe direction follows the window animation. For example, SLIDE_UP maps to
            // BOTTOM and SLIDE_RIGHT to LEFT, while FADE leaves no direction, so no gesture is
            // installed.
            switch (effect) {
            case FADE:
                // leave null, no sliding effect
                break;
            case SLIDER:
                direction = CloseGestureLayout.CloseDirection.RIGHT;
                break;
            case SLIDE_DOWN:
                direction = CloseGestureLayout.CloseDirection.TOP;
                break;
            case SLIDE_LEFT:
                direction = CloseGestureLayout.CloseDirection.RIGHT;
                break;
            case SLIDE_RIGHT:
                direction = CloseGestureLayout.CloseDirection.LEFT;
                break;
            case SLIDE_UP:
                direction = CloseGestureLayout.CloseDirection.BOTTOM;
                break;
            default:
                break;
            }
            if (direction != null) {
                fCloseGestureView = new CloseGestureLayout(getApplicationContext());
                fCloseGestureView.setGivenName(getGivenName());
                fCloseGestureView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The WebView becomes the wrapper's only child and fills it, so the wrapper
                // receives every drag before the page does.
                fCloseGestureView.addView(fWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                fCloseGestureView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                fCloseGestureView.setCloseDirection(direction);
                // The check is made again on every gesture, so a later style update can turn
                // swiping on or off without rebuilding the view.
                fCloseGestureView.setEnabled(new IEnabled() {
                    @Override
                    public <T> boolean isEnabled(T object) {
                        return fStyleManager.getWindowStyle().getHideGestureEnabled()
                                || fStyleManager.getWindowStyle().getCloseGestureEnabled();
                    }
                });
                fCloseGestureView.setCloseHandler(new CloseGestureLayout.CloseHandler() {

                    @Override
                    public void onBeginGesture() {
                        fBridge.onappevent(Events.WM_GESTURE_START);
                    }

                    @Override
                    public void onEndGesture() {
                        fBridge.onappevent(Events.WM_GESTURE_END);
                    }

                    @Override
                    public boolean close(float offset) {
                        // The drag is converted to dp: a 100 dp drag closes and a 70 dp drag does
                        // not. Hide wins over finish when both are enabled, and the return value
                        // tells the layout whether the window was dismissed.
                        boolean ret = Utils.pixelsToDp(offset) > 70;
                        if (ret) {
                            if (fStyleManager.getWindowStyle().getHideGestureEnabled()) {
                                WebController.this.hide(Json.parse("{\"gesture\":true}"));
                            } else if (fStyleManager.getWindowStyle().getCloseGestureEnabled()) {
                                WebController.this.finish(Json.parse("{\"gesture\":true}"));
                            }
                        }
                        return ret;
                    }
                });
                windowContentView = fCloseGestureView;
            } else {
                fCloseGestureView = null; // irrelevant
                fLog.w("close gesture enabled but not using slide animation. close gesture disabled");
            }
        } else {
            fCloseGestureView = null; // irrelevant
        }

        // refresh
        PullStyle topStyle = fStyleManager.getWindowStyle().getTopPullStyle();
        // Pull-to-refresh is wired only for a REFRESH pull type. Each pull sends
        // {"type":"onrefresh"} to the page and keeps the bar showing until refreshDone.
        if (topStyle != null && topStyle.getPullType() == PullStyle.EPullType.REFRESH) {
            Web webview = (Web) fWebView;
            webview.setPullToRefreshEnabled(fStyleManager.getWindowStyle().getTopPullEnabled(), topStyle);
            webview.setOnPullToRefreshListener(new Web.IPullListener() {

                @Override
                public boolean onPull(Web view) {
                    JSONObject eventData = new JSONObject();
                    Json.put(eventData, "type", "onrefresh");
                    fWebBridge.onappevent(eventData);
                    return true;
                }

            });
        }

        // set content
        setContentView(windowContentView);

        fWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A non-focusable WebView ignores touches here. Otherwise every touch requests
                // focus, so text input works.
                if (!fWebView.isFocusable()) {
                    return false;
                }
                fWebView.requestFocus(View.FOCUS_DOWN);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!view.hasFocus()) {
                        fLog.w("asking for focus !!");
                        view.requestFocus();
                    }
                }
                // Returning false lets the WebView handle the touch itself.
                return false;
            }
        });
        fWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // A wrapper client that forwards each callback to the optional hook.
        WebViewClient c = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (fWebViewClientHook != null) {
                    fWebViewClientHook.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A response from the default handler wins; the hook is asked only when it returns
                // null.
                WebResourceResponse res = super.shouldInterceptRequest(view, url);
                if (res != null) {
                    return res;
                }
                return (fWebViewClientHook != null) ? fWebViewClientHook.shouldInterceptRequest(view, url)
                        : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (fWebViewClientHook != null) {
                    return fWebViewClientHook.shouldOverrideUrlLoading(view, url);
                } else {
                    // With no hook, false lets the WebView load the URL itself.
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (fWebViewClientHook != null) {
                    fWebViewClientHook.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (fWebViewClientHook != null) {
                    fWebViewClientHook.onPageFinished(view, url);
                }
                // install the bridge a little after the page has finished loading
                fHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupBridge();
                    }
                }, 2000);
            }
        };
        fWebView.setWebViewClient(c);
        // A chrome hook replaces ChromeClient entirely, so console messages are then not sent to
        // fLog.
        if (fWebChromeClientHook != null) {
            fWebView.setWebChromeClient(fWebChromeClientHook);
        } else {
            fWebView.setWebChromeClient(new ChromeClient());
        }

        if (fWebView instanceof Web) {
            ((Web) fWebView).setHighlightHandler(new Web.HighlightHandler() {
                @Override
                public void onHighlight() {
                    fBridge.onevent(Events.ON_EVENT_HIGHLIGHT);
                }
            });
        }
    }

    /**
     * A URI, a URL or a string that Utils.isaURL accepts becomes the controller URI; any other
     * string is stored as inline HTML. Other types are ignored, and setting a URI leaves fHtml
     * unchanged.
     */
    public void setBootstrapContent(Object html) {
        if (html instanceof URI) {
            setURI((URI) html);
        } else if (html instanceof URL) {
            setURI(URI.create(html.toString()));
        } else if (html instanceof String) {
            String str = (String) html;
            if (Utils.isaURL(str)) {
                setURI(URI.create(str));
            } else {
                fHtml = str;
            }
        }
    }

    /**
     * Pages containing this marker get the bridge script inlined instead of relying only on the
     * delayed setupBridge.
     */
    static boolean hasBridgeInjectionMark(String content) {
        return content.indexOf(BRIDGE_INJECTION_MARKER) >= 0;
    }

    static String injectBridge(String content, String label) {
        // String.replace substitutes every occurrence of the marker with the template output for
        // this label.
        return content.replace(BRIDGE_INJECTION_MARKER, templates_wm.T.bridge(label));
    }

    @Override
    public void buildView() {
        super.buildView();
        if (fWebView == null) {
            this.fWebView = new Web(this.fMain, this.getGivenName());
        }
        // buildView0 runs once, but content is reloaded on each build.
        if (!fBuilt) {
            buildView0();
        }
        load();
        this.fBuilt = true;
    }

    /**
     * The branches are checked in order: http/https, file, the "assets" host, wm, miro, then
     * inline HTML. Bridge bits are cleared first, so every load sets its own.
     */
    void load() {
        String host = null, scheme = null;
        URI uri = getURI();
        if (uri != null) {
            host = uri.getHost();
            scheme = uri.getScheme();
        }
        fWebBridge.clearBits();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            fLog.i("network-url: ", uri);
            fWebView.loadUrl(uri.toString());
        } else if ("file".equals(scheme)) {
            fLog.i("file-url: ", uri);
            fWebBridge.setBits(1);
            fWebView.loadUrl(uri.toString());
        } else if ("assets".equals(host)) {
            String path = uri.getPath();
            // The asset path is appended to ASSETS_INDEX_ROOT cut at its last '/'. For example, a
            // root ending in "www/index.html" with the path "/a/b.html" gives a URL ending in
            // "www/a/b.html".
            String url = ASSETS_INDEX_ROOT.substring(0,
                    ASSETS_INDEX_ROOT.lastIndexOf('/')) + path;
            info("asset: %s", url);
            fWebBridge.setBits(3);
            fWebView.loadUrl(url);
        } else if ("wm".equals(scheme)) {
            String wmPageName = uri.getHost();
            String eval = uri.getFragment();
            info("\"%s\" wm-call in \"%s\" using {%s}", getGivenName(), wmPageName, eval);
            Controller instance = WM.getByName(wmPageName);
            String response = null;
            if (instance != null) {
                response = (String) instance.eval(eval);
            }
            // A missing controller or an empty result leaves the WebView unloaded.
            if (response == null || "".equals(response)) {
                err(" \"%s\" got nil or empty response from: %s -> %s", getGivenName(), wmPageName, eval);
                return;
            }
            fWebBridge.setBits(3);
            String html = response;
            if (hasBridgeInjectionMark(html)) {
                html = injectBridge(html, getGivenName());
                fWebBridge.unsetBits(2);
            }
            fWebView.loadDataWithBaseURL(ASSETS_INDEX_ROOT, html, HTML_MIME_TYPE, HTML_ENCODING, null);
        } else if ("miro".equals(scheme)) {
            // A miro URI with the "assets" host was already taken by the asset branch above, so
            // this branch never receives it. The host names a template that is rendered with this
            // label, fHtml, and the css and js arrays from the JSON arguments.
            if (!"assets".equals(host)) {
                if (host != null) {
                    String html = TemplateRegistry.INSTANCE.invoke(host, getGivenName(), fHtml,
                            Json.toJavaArray(fJsonArg, "css"), Json.toJavaArray(fJsonArg, "js"));
                    fLog.i("native miro template : ", host);
                    fWebBridge.setBits(1);
                    fWebView.loadDataWithBaseURL(ASSETS_INDEX_ROOT, html, HTML_MIME_TYPE, HTML_ENCODING,
                            null);
                } else {
                    err("don't know how to load this url: %s", uri);
                }
            }
            // web assets are handled a by normal "asset" block
        } else if (fHtml != null) {
            fWebBridge.setBits(3);
            String html = fHtml;
            if (hasBridgeInjectionMark(html)) {
                html = injectBridge(html, getGivenName());
                fWebBridge.unsetBits(2);
                info("html ready (+bridge) for %s", getGivenName());
            } else {
                info("html ready for %s", getGivenName());
            }
            fWebView.loadDataWithBaseURL(ASSETS_INDEX_ROOT, html, HTML_MIME_TYPE, HTML_ENCODING, null);
        } else {
            err("bootstrap html/uri is not configured for \"%s\" webview", getGivenName());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change pushes the user settings again, whichever key changed.
        pushUserSettings();
    }

    private void pauseViews() {
        if (fWebView == null)
            return;
        // WebView.onPause and onResume are called only on API 11 and above.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            fWebView.onPause();
        }
    }

    private void resumeViews() {
        if (fWebView == null)
            return;
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            fWebView.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (fBridge == null || fWebView == null) {
            return;
        }
        // The warning is sent only once both the view and the bridge exist, which means buildView
        // has run.
        fBridge.onappevent(MEMORY_WARNING);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying pauses the WebView without destroying it; destroy happens on the CLOSE style
        // event.
        pauseViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        pauseViews();
    }

    @Override
    public void onResume(Intent intent) {
        super.onResume(intent);
        resumeViews();
    }

    @Override
    public void clearAllWebViewCaches() {
        if (fWebView != null) {
            fWebView.clearCache(true);
        }
    }

    /**
     * Routes page console output to fLog; returning true marks each message as handled.
     */
    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage ce) {
            fLog.consoleLog(ce);
            return true;
        }
    }
}
