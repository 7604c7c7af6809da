/*
 * Shows a small centered popup whose web view renders HTML, CSS and JS from the JSON argument
 * through a template. It also relays the page's result to the main controller. create makes the
 * web view and the bridge that lets the page call action_parent. buildView creates the view once,
 * reloads the content on every call and fires an optional "ready" callback. init sets a default
 * size for both orientations and blanks the page when the popup is hidden.
 */
package com.welvavia.feedly;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.miro.templates_popup;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class PopupController extends Controller implements IConstants {

  /**
   * Sizes in dp, converted to pixels in init: 230 wide by 400 high.
   */
  private static final int DEFAULT_WIDTH = 230;
  private static final int DEFAULT_HEIGHT = 400;
  
  WebView fWebView;
  
  protected WebView create() {
    WebView v= new WebView(getApplicationContext());
    v.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    configWebView(v);
    // the popup page calls its window (self.action_parent) through this bridge
    fBridge = new TwoWayBridge(this, v);
    return v;
  }

  /**
   * 
   * Configure the HTML given the {@link JSONObject} packet.
   *  
   */
  protected String htmlContent(JSONObject message) {
    // Takes "html" as a string and "css" and "js" as arrays of entries for the template.
    return templates_popup.T.view(
        Json.get(message, "html"), 
        Json.toJavaArray(message, "css"),
        Json.toJavaArray(message, "js")
        );
  }
  

  @Override
  protected WebView getWebView() {
    return fWebView;
  }

  @Override
  public void buildView() {
    
    // The web view is created only once; later calls reuse it but still reload the HTML below.
    if (fWebView == null) {
      fWebView = create();
      fWebView.setBackgroundResource(android.R.color.transparent);
      fWebView.setBackgroundColor(Color.TRANSPARENT);
      
      // Setting any WebViewClient keeps navigation inside this web view instead of handing links
      // to another app.
      WebViewClient client = new android.webkit.WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
        }

      };
      fWebView.setWebViewClient(client);
      
      
      WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) { 
          // Routes page console output to the log; returning true marks each message as handled.
          fLog.consoleLog(consoleMessage);
          return true;
        }
      };
      fWebView.setWebChromeClient( chromeClient );
      
      

    }

    setContentView(fWebView);

    String html = htmlContent(fJsonArg);
    fLog.w("starting html load into webview");
    // Relative references in the template resolve against ASSETS_INDEX_ROOT.
    fWebView.loadDataWithBaseURL(ASSETS_INDEX_ROOT, html, HTML_MIME_TYPE, HTML_ENCODING, null);
    
    /*
     * If the JSON argument has a "ready" event, send that event back to the caller.
     */
    String ready = Json.get(fJsonArg, "ready");
    if( ready != null )  {
      // The "ready" value names a handler on the main controller, called with an empty argument.
      fMain.fMainController.exec(ready, "");
    }
  }
  
  /**
   * callbackData[0] must be a JSONObject. Its "onmessage" value chooses the handler, with
   * "ONSELECTORMESSAGE" as the default, and the whole object is passed to it. The popup then
   * finishes, so each popup delivers one result.
   */
  public void action_parent( Object [] callbackData) {
    JSONObject data = (JSONObject)callbackData[0];
    String msg = "ONSELECTORMESSAGE";
    if( data.has("onmessage") ) {
      msg = Json.get(data, "onmessage");
    }
    fMain.fMainController.exec( msg, data );
    finish(null);
  }
  
  @Override
  public void init(String name, Main main) {
    super.init(name, main);
    fStyleManager.getWindowStyle().getLandscapeStyle().setHeight( Utils.dp2pixels(DEFAULT_HEIGHT) );
    fStyleManager.getWindowStyle().getPortraitStyle().setHeight(Utils.dp2pixels(DEFAULT_HEIGHT) );
    fStyleManager.getWindowStyle().getLandscapeStyle().setWidth( Utils.dp2pixels(DEFAULT_WIDTH) );
    fStyleManager.getWindowStyle().getPortraitStyle().setWidth(Utils.dp2pixels(DEFAULT_WIDTH));

    fStyleManager.getWindowStyle().setGravity(Gravity.CENTER);
    
    
    addStyleChangeListener( new IStyleChangedListener() {

      @Override
      public void onStyleChangeComplete(StyleEventType type, View contentView) {
        if( type == StyleEventType.HIDE ) {
          // Blanking the page on hide means a hidden popup no longer shows the old content.
          fWebView.loadUrl("about:blank");
        }
      }});

  }
}
