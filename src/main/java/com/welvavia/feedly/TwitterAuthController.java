/*
 * Runs the same Twitter sign-in flow as a Controller inside an existing screen instead of a
 * separate activity. setLocation must be called before buildView, which loads that address into
 * the auth web view. When the callback address is seen, the tokens are swapped for an access
 * token, the controller finishes, and a sign-in or error message is shown.
 */
package com.welvavia.feedly;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterAuthController extends Controller implements IConstants {

	private WebView fAuthWebView;
	private WebViewClient fWebViewClient;
	private String fLocation;

	@Override
	protected WebView getWebView() {
		return fAuthWebView;
	}
	
	@Override
	public void finish(JSONObject with) {
		super.finish(with);
		// Loading about:blank clears the sign-in page, so a later buildView starts from fLocation
		// and not from the old page.
		fAuthWebView.loadUrl("about:blank");
	}
	
	public void setLocation(String location) {
		fLocation = location;
	}
	
	@Override
	public void buildView() {
		super.buildView();
		setContentView(R.layout.twitter_auth);
		// The null check sets up the web view, its settings and its client only on the first
		// buildView; later calls just reload fLocation.
		if (fAuthWebView == null) {
			fAuthWebView = (WebView) findViewById(R.id.authWebView);
			fAuthWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			configWebView(fAuthWebView);
			
			fWebViewClient = new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					// the first phase of the Twitter security dance
					if (url.startsWith("http://www.reader.example/oauth/twitter")) {
						view.stopLoading();
						processAuthCallbackAndFinish(url);
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// the first phase of the Twitter security dance
					if (url.startsWith("http://www.reader.example/oauth/twitter")) {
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
			fAuthWebView.setWebViewClient(fWebViewClient);
			wireEvents();
		}
		fAuthWebView.loadUrl(fLocation);
	}
	
	/**
	 * Unlike the activity version, every outcome ends in finish(null); a malformed URL, or a
	 * missing oauth_token or oauth_verifier, finishes without a message.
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
			finish(null);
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
							// finish(null) runs first whatever the status. Then status 0 with a
							// screen_name shows "Logged in as:" and the name, and anything else
							// shows the error.
							finish(null);
							if (reply.getStatus() != 0) {
								Sign.showError("Failed to login to Twitter");
							} else {
								String twittername = Json.get(reply.getData(), "screen_name");
								if (twittername != null) {
									Sign.showMessage("Logged in as: " + twittername);
								} else {
									Sign.showError("Failed to login to Twitter");	
								}
							}
						}
			});
		} else {
			finish(null);
		}
	}
	
	void wireEvents() {
	}
	
}
