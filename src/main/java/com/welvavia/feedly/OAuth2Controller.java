/*
 * Runs an OAuth 2 login inside a web view. setMainJson reads a JSON config, builds the
 * authorization URL and its query, and points the redirect parameter at the intercept URL. It then
 * shows an explain page, explain HTML, or the authorization URL directly. A later "oauth2start"
 * sink message loads the authorization URL, so setMainJson must run first. When the web view
 * reaches a URL starting with the intercept URL, completion runs on fHandler: the parameters
 * become an "oauth2" event for the parent, and the window may close.
 */
package com.welvavia.feedly;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.command.ISink;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.Json;

import java.net.URI;

import org.json.JSONObject;

public class OAuth2Controller extends WebController implements ISink {
  
  /**
   * Default for both the intercept URL and the authorization URL when the config gives none.
   */
  static String OAUTH_PLACEHOLDER = "http://www.newsreader.example/oauth.html";
  
  /**
   * Prefix that ends the login when a URL starting with it appears in the web view.
   */
  String mInterceptURL = OAUTH_PLACEHOLDER;
  String mExplainURL = null;
  String mOAuth2URL = null;
  
  String mProvider = null;
  /**
   * Last intercepted URL, so that the two load callbacks reporting one URL complete the login only
   * once.
   */
  String mCompletedURL = null;
  boolean mbAutoClose;
  boolean mbAllowRedirect;
  
  @Override
  public void setMainJson(JSONObject json) {
    super.setMainJson(json); 
    
    JSONObject query = json.optJSONObject("query");
    mOAuth2URL = json.optString("url", OAUTH_PLACEHOLDER);
    mExplainURL = json.optString("explain", null);
    mProvider = json.optString("provider", null);
    // Names the query key that carries the redirect address. If the query already has it, its
    // value becomes the intercept URL; otherwise the current intercept URL is added under it. For
    // example, a query without "redirect_uri" gains redirect_uri set to the default URL.
    String intercept = json.optString("intercept", "redirect_uri");
    if( query != null ) {
      if( query.has(intercept) ) {
        mInterceptURL = query.optString(intercept, mInterceptURL );
      } else {
        Json.put(query, intercept, mInterceptURL);
      }
    }
    
    // Auto-close defaults to true and redirects default to false.
    mbAutoClose = json.optBoolean("autoClose", true);    
    mbAllowRedirect = json.optBoolean("allowRedirect", false);
    
    
    if( query != null ) {
      final String queryText = Json.toQuery(query); 
      // Only a '?' after the first character counts: ".../auth?x=1" gets "&" plus the query, while
      // ".../auth" gets "?" plus the query.
      if( mOAuth2URL.indexOf('?') > 0 ) {
        mOAuth2URL += "&"+queryText;
      }
      else {
        mOAuth2URL += "?"+queryText;
      }
    }
    
    // Also falls back to the authorization URL when "explain" is present but JSON null.
    if( mExplainURL == null || json.isNull("explain") ) {
      setURI(URI.create(mOAuth2URL));
    } else {
      // A URL explain is loaded as a page; any other text becomes bootstrap content with no URI.
      if( Utils.isaURL(mExplainURL) ) {
        setURI(URI.create(mExplainURL));
      } else {
        setURI(null);
        setBootstrapContent(mExplainURL);
      }
    }
  }
  
  
  /**
   * Builds {"type":"oauth2","data":{...}} and adds "provider" when one was configured. Parameters
   * parsed from the query and then from the fragment are pushed into data. The parent receives the
   * event before the window is closed.
   */
  void completeOauth2Login(URI uri) {
    
    String query = uri.getQuery();
    if( query == null ) query = "";
    
    JSONObject response = new JSONObject();
    JSONObject data = new JSONObject();
    Json.put( response, "data", data);
    
    // The response data may come as query parameters
    if( query.length( ) > 0 ) Json.push(data, Utils.parseWebForm(query));
    
    // or through the fragment; accept both.
    String fragment = uri.getFragment();
    if( fragment != null && fragment.length() > 0 ) Json.push(data, Utils.parseWebForm(fragment));

    Json.put( response, "type", "oauth2");
    if( mProvider != null ) {
      Json.put(response, "provider", mProvider);
    }
    getParent().onappevent(response);
    if( mbAutoClose ) {
      // Closes this window by its given name.
      WM.getInstance().close( new String[] { getGivenName() } );
    }
    
  }
  
  void onWebPageLoaded( WebView view, String loc ) {
    // Matches by prefix, so any URL starting with the intercept URL, whatever its parameters,
    // completes the login, once for each URL although both load callbacks report it.
    if( mInterceptURL != null && loc.startsWith(mInterceptURL) && !loc.equals(mCompletedURL) ){
      // Recorded before posting, so a repeat report of the same URL is ignored even before
      // completion has run.
      final String urlToLoad = mCompletedURL = loc;
      fHandler.post(new Runnable() {
        @Override
        public void run() {
          completeOauth2Login(URI.create(urlToLoad));
        }
      });
    }
  }

  /**
   * Installed as the web view hook in buildView.
   */
  WebViewClient wvc = new WebViewClient() {
    @Override
    public void onLoadResource (WebView view, String url) {
      onWebPageLoaded(view, url ); 
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      onWebPageLoaded(view, url ); 
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
      
      // When redirects are allowed, every navigation loads, the intercept URL included;
      // completion then rests on the load callbacks.
      if (mbAllowRedirect) {
        return false; // the WebView loads this url itself.
      }
      
      
      // Without redirects, the intercept URL is never loaded. Returning true cancels that
      // navigation, and the login completes from the URL itself.
      if( mInterceptURL != null && url.startsWith(mInterceptURL) ){
        
        // complete the login on the handler's thread
        fHandler.post(new Runnable() {
          @Override
          public void run() {
            completeOauth2Login(URI.create(url));
          }
        });
        return true;
      } 
      else {
       
        return false;
      }
    }
    
    
    // Any SSL error cancels the load. The message is only logged, and codes not listed keep the
    // generic text.
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      String message = "Certificate error.";
      switch (error.getPrimaryError()) {
      case SslError.SSL_NOTYETVALID:
      message = "Certificate is not yet valid.";
      break; 
      case SslError.SSL_EXPIRED:
      message = "Certificate has expired.";
      break;
      case SslError.SSL_IDMISMATCH:
      message = "Certificate ID is mismatched.";
      break; 
      case SslError.SSL_INVALID:
      message = "Certificate is invalid.";
      break;
      case SslError.SSL_UNTRUSTED:
      message = "Certificate is untrusted.";
      break; 
      }
      fLog.i("OAuth 2 failed because of SSL error:" + message);
      handler.cancel();
    }
  };
  
  
 
  
  
  public OAuth2Controller() {
    super();
  }
  
  
  /**
   * URL strings are dropped, because URLs reach the view through setURI; only other content is
   * passed to the base class.
   */
  @Override
  public void setBootstrapContent(Object content) {
    if (content instanceof String && Utils.isaURL((String) content)) {
      return;
    }
    super.setBootstrapContent(content);
    
  }
  
  /**
   * Uses a white background, turns off saved passwords, fixes text zoom at 100% on API 14 and
   * later, then installs the intercepting client.
   */
  @Override
  public void buildView() {
    super.buildView(); 
    setFocusable(true);
    fWebView.setBackgroundColor(Color.WHITE);
    fWebView.getSettings().setSavePassword(false);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      fWebView.getSettings().setTextZoom(100);
    }
    
    setWebViewClientHook(wvc);
    
    
  }


  /**
   * Only "oauth2start" is handled, for example to move on from the explain page; other message
   * types are ignored.
   */
  @Override
  public void onSinkMessage(JSONObject sinkMessage) {
     String type = sinkMessage.optString("type");
     if( "oauth2start".equals(type)) {
       setURI(URI.create(mOAuth2URL));
       load();
     }
  }
  
}
