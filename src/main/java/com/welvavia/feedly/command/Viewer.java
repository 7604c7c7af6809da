/*
 * Handles display commands from the WebView. entry and browser show content in one
 * ArticleController that is created lazily and then reused. If the preferences ask for it, browser
 * instead opens the link in a Chrome custom tab or an external viewer. showPopup and closePopup
 * manage a lazily created PopupController. sign, error and message each build a new Sign from the
 * supplied HTML, and showPreferences runs the preferences action. On each reuse the controllers
 * get fresh JSON and are rebuilt, attached (for articles) and shown.
 */
package com.welvavia.feedly.command;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.view.Gravity;

import com.welvavia.feedly.ArticleController;
import com.welvavia.feedly.Controller;
import com.welvavia.feedly.CustomTabActivityHelper;
import com.welvavia.feedly.PopupController;
import com.welvavia.feedly.R;
import com.welvavia.feedly.ShareBroadcastReceiver;
import com.welvavia.feedly.Sign;
import com.welvavia.feedly.WebviewFallback;
import com.welvavia.feedly.action.ShowPreferencesAction;
import com.welvavia.feedly.bridge.Execution;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class Viewer extends Command {
	
	/**
	 * Created on the first showPopup and reused afterwards.
	 */
	PopupController popupController;
	
	Sign signView;
	
	/**
	 * Shared by entry and browser, so state set by one call, such as href, persists into the next
	 * unless reset.
	 */
	private ArticleController fArticleController;
	
	public void entry(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		JSONObject pref = (JSONObject) aParameters[1];
		
		// The second parameter's values are merged into json before the controller reads it.
		Json.merge(json, pref, false);
		
		// Only the first call initializes the controller with name "article" and centered gravity.
		if (fArticleController == null) {
			fArticleController = new ArticleController();
			fArticleController.init("article", fMain);	
			fArticleController.getStyle().setGravity(Gravity.CENTER);
			fArticleController.setMainJson(json);
		}
		
		// Clears any href a previous browser() call left on the shared controller.
		fArticleController.setHref(null);
		fArticleController.setMainJson(json);
		
		// set controller name
		if (fArticleController.getGivenName() == null) {
			// Restores the "article" name whenever it reads null, so the reused controller always
			// has a given name before it is shown.
			fArticleController.setGivenName("article");
		}
		
		// The view is rebuilt from the JSON just set, then attached and shown.
		fArticleController.buildView();
		fArticleController.attachView();
		fArticleController.show();
	}
	
	@SuppressLint("ResourceAsColor")
	public void browser(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		// open browser directly
		if (fPrefs.isOpenBrowserDirectly()) {
		
			// In direct mode only the "href" field is used and the second parameter is never read.
			// Custom tabs are used when enabled, otherwise an ACTION_VIEW intent is started.
			String browserHref = Json.get(json, "href");
			if (fPrefs.useChromeCustomTabs()) {
				openCustomTab(browserHref);
			}else{
				Uri uri = Uri.parse(browserHref);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				fMain.startActivity(intent);
			}
		} else {
			// by default show embedded article controller  
			JSONObject pref = (JSONObject) aParameters[1];
			
			Json.merge(json, pref, false);
			
			if (fArticleController == null) {
				fArticleController = new ArticleController();
				fArticleController.init("article", fMain);	
				fArticleController.getStyle().setGravity(Gravity.CENTER);
				fArticleController.setMainJson(json);
			}
			
			// Unlike entry, the article controller is given the link to load.
			fArticleController.setHref(Json.get(json, "href"));
			fArticleController.setMainJson(json);
			
			// set controller name
			if (fArticleController.getGivenName() == null) {
				fArticleController.setGivenName("article");
			}
			
			fArticleController.buildView();
			fArticleController.attachView();
			fArticleController.show();
		}
	}

	/**
	 * Builds a custom tab with a light grey toolbar, the page title, and a share button whose
	 * PendingIntent broadcasts to ShareBroadcastReceiver. It also enables URL-bar hiding, uses a
	 * back-arrow close icon and fade animations, and passes WebviewFallback to
	 * CustomTabActivityHelper.
	 */
	private void openCustomTab(String browserHref) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(Color.parseColor("#EDEDED"));
		builder.setShowTitle(true);
		builder.setActionButton(BitmapFactory.decodeResource(fMain.getResources(),R.drawable.android_share),"Share",createPendingIntent());
		builder.enableUrlBarHiding();
		builder.setCloseButtonIcon(BitmapFactory.decodeResource(fMain.getResources(),R.drawable.ic_arrow_back));
		builder.setStartAnimations(fMain,R.anim.fadein,R.anim.still);
		builder.setExitAnimations(fMain,R.anim.fadeout,R.anim.still);
		CustomTabActivityHelper.openCustomTab(fMain, builder.build(), Uri.parse(browserHref),new WebviewFallback());
	}

	private PendingIntent createPendingIntent() {
		Intent actionIntent = new Intent(
				fMain.getApplicationContext(),
				ShareBroadcastReceiver.class
		);
		// Request code 0 and flags 0 are used, so repeated calls with this same intent map to a
		// matching broadcast PendingIntent.
		return PendingIntent.getBroadcast(fMain.getApplicationContext(), 0, actionIntent, 0);
	}

	public void showPopup(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		// Initialized only once, under the name "popup".
		if (popupController == null) {
			popupController = new PopupController();
			popupController.init("popup", fMain);
		}
		
		// set controller name (closing the popup cleared it)
		if (popupController.getGivenName() == null) {
			popupController.setGivenName("popup");
		}
		
		// The JSON must be set before buildView so the view is built from the current content.
		popupController.setJson(json);			
		popupController.buildView();
		popupController.show();		
	}
	
	public void closePopup(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		String name = Json.get(json, "name");
		
		Controller curr = fMain.peek();
		
		// Only the controller on top of fMain's stack is finished, and only when its given name
		// equals "name". For example, {"name":"popup"} closes a showing popup, while any mismatch
		// or null is ignored.
		if (name == null || curr == null || !name.equals(curr.getGivenName())) {
			return;
		}
		
		curr.finish(null);			
	}
	
	public void closeSign(Object[] aParameters) {
	}
	
	public void sign(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		String html = Json.get(json, "html");
		if (html != null) {
			// A missing "html" field shows nothing. error and message follow the same
			// build-and-setJson steps but call error() or message() instead of show().
			Sign 	sign = new Sign(fMain, html);
			sign.setJson(json);
			sign.show();
		}
	}

	public void error(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		String html = Json.get(json, "html");
		if (html != null) {
			Sign sign = new Sign(fMain, html);
			sign.setJson(json);
			sign.error();
		}
	}
	
	public void message(Object[] aParameters) {
		JSONObject json = (JSONObject) aParameters[0];
		
		String html = Json.get(json, "html");
		if (html != null) {
			Sign sign = new Sign(fMain, html);
			sign.setJson(json);
			sign.message();
		}
	}
	
	@Execution(thread="main", delay=300)
	public void showPreferences(Object[] aParameters) {
		actionOpenPreferences();
	}
	
	void actionOpenPreferences() {
		// A new ShowPreferencesAction is created on each call and run against fMain.
		new ShowPreferencesAction().run(fMain);
	}
}
