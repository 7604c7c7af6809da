/*
 * Shows a full-screen web page, taken from the "url" extra of the starting intent, where the user
 * signs in to Twitter, and watches each load for the callback address. When that address appears,
 * processAuthCallbackAndFinish pulls oauth_token and oauth_verifier from its query and hands them
 * to the shared Streets Twitter client to swap for an access token. Once the reply arrives, the
 * activity finishes with ACTIVITY_DONE if a screen_name came back and DONE_WITH_ERROR otherwise.
 * Leaving through finish or back plays the to_bottom animation.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TwitterAuth extends Activity implements IConstants {

	private static final Logger sLog = Logger.getLogger("twitter.auth");
	
	private WebView fWebView;
	private WebViewClient fWebViewClient;
	private FeedlyPreferences fPrefs;

	/**
	 * Passing 0 as the enter animation means only the closing to_bottom animation plays.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.to_bottom);
	}
	
	/**
	 * Reads the default display's metrics and hands them, with the application context, to Utils
	 * and FeedlyPreferences. onCreate runs this before setContentView and before the screen size
	 * check, which asks Utils for the diagonal.
	 */
	void registerDisplayInfo() {
		// FIXME: display info should be registered in a
		// superview activity, there is no point in having
		// this code on each activity
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		Utils.setDisplayMetrics(dm);
		
		FeedlyPreferences.setDisplayMetrics(dm);
		FeedlyPreferences.setContext(this.getApplicationContext());
		
		sLog.info("metrics=" + dm);
		sLog.info("metrics-screen=" + Utils.getScreenDiagonalSize() + " inches");
		sLog.info("metrics-kind= " + Utils.getDpiKind() + " [res-*, layout-*]");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		fPrefs = FeedlyPreferences.INSTANCE;
		fPrefs.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		registerDisplayInfo();

		setContentView(R.layout.twitter_auth);
		
		// work around a layout bug on small screens and pre-Honeycomb devices
		if (Utils.getScreenDiagonalSize() < 5 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            sLog.warning("walking around a layout bug for screen < 5in and SDK_INT < 11");

            // stretch the auth view to the full screen height
			ViewGroup v = (ViewGroup) findViewById(R.id.auth);
			// On screens under 5 inches or below API 11, the auth container's height is forced to
			// the display's pixel height, e.g. 800 on a 480x800 phone.
			ViewGroup.LayoutParams vl = v.getLayoutParams();
			vl.height = Utils.dm.heightPixels;
			v.setLayoutParams(vl);
		}
		
		// Web view
		fWebView = (WebView) findViewById(R.id.authWebView);
		fWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript, database, app cache and DOM storage are turned on for the sign-in page. Text
		// zoom is pinned at 100 percent only where that setting exists, API 14 and up.
		fWebView.getSettings().setJavaScriptEnabled(true);
		fWebView.getSettings().setDatabaseEnabled(true);
		fWebView.getSettings().setAppCacheEnabled(true);
		fWebView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			fWebView.getSettings().setTextZoom(100);
		}
		fWebViewClient = new WebViewClient() {

			// This catches the callback even when it is fetched as a resource rather than a
			// top-level navigation; loading is stopped so the callback page itself is not shown.
			@Override
			public void onLoadResource(WebView view, String url) {
				// the first phase of the Twitter security dance
				if (url.startsWith("http://www.reader.example/oauth/twitter")) {
					view.stopLoading();
					// RESULT_OK is set first; when both tokens are present, the swap callback
					// replaces it.
					setResult(Activity.RESULT_OK);
					processAuthCallbackAndFinish(url);
				}
			}
			
			// Returning true for every URL keeps all navigation inside this web view: addresses
			// other than the callback are loaded here by hand and never handed to a browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the first phase of the Twitter security dance
				if (url.startsWith("http://www.reader.example/oauth/twitter")) {
					setResult(Activity.RESULT_OK);
					processAuthCallbackAndFinish(url);
					return true;
				}
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};
		fWebView.setWebViewClient(fWebViewClient);
		wireEvents();
		// load the url passed as a parameter
		String url = getIntent().getExtras().getString("url");
		// The starting intent has to carry the address under "url", since getExtras and getString
		// are chained directly.
		fWebView.loadUrl(url);
	}
	
	/**
	 * Parses the callback through java.net.URL and URI into an Android Uri, so a malformed address
	 * lands in the catch and just closes the screen. For example,
	 * ...?oauth_token=a&oauth_verifier=b yields both values; if either is missing, the screen
	 * closes without a network call.
	 */
	void processAuthCallbackAndFinish(String url) {
		// get the tokens from the callback url, if
		// this fails we know something is wrong, so we
		// don't bother to communicate the failure, we 
		// just nix the login dialog
		Map<String, String> params = new HashMap<String, String>();
		try {
			Uri callbackUrl = Uri.parse(new URL(url).toURI().toString());
			for (String param : callbackUrl.getQueryParameterNames()) {
				params.put(param,  callbackUrl.getQueryParameter(param));
			}
		}
		catch (Exception e) {
			finish();
			return;
		}

		// get values
		String oauthToken = null;
		String oauthVerifier = null;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if ("oauth_token".equals(entry.getKey())) {
				oauthToken = entry.getValue();
			} else if ("oauth_verifier".equals(entry.getKey())) {
				oauthVerifier = entry.getValue();
			}
		}
		// if all the params I need are there, call back 
		// again to finish the process
		if (oauthToken != null && oauthVerifier != null) {
			Streets.getInstance().getTwitter().askSwapRequest2AccessToken(oauthToken, oauthVerifier,
					new Task<JSONObject>() {
						@Override
						public void finished(Reply<JSONObject> reply) {
							// DONE_WITH_ERROR is the default result. It is raised to ACTIVITY_DONE
							// only when the status is 0 and the reply's JSON holds a screen_name;
							// either way the activity finishes once the reply arrives.
							setResult(DONE_WITH_ERROR);
							if (reply.getStatus() != 0) {
								Sign.showError("Failed to login to Twitter");
							} else {
								String twittername = Json.get(reply.getData(), "screen_name");
								if (twittername != null) {
									setResult(ACTIVITY_DONE);
								} else {
									Sign.showError("Failed to login to Twitter");	
								}
							}
							finish();
						}
			});
		} else {
			finish();
		}
	}
	
	/**
	 * On each touch, a focusable web view requests focus, and on ACTION_DOWN it asks again if the
	 * touched view still lacks it. Returning false leaves the event to the web view's own
	 * handling.
	 */
	void wireEvents() {
		fWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!fWebView.isFocusable()) {
					return false;
				}
				fWebView.requestFocus(View.FOCUS_DOWN);
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (!v.hasFocus()) {
						sLog.warning("asking for focus !!");
						v.requestFocus();
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.to_bottom);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
