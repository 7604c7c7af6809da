package com.welvavia.feedly.action;

import android.content.Intent;
import android.net.Uri;

import com.welvavia.feedly.ArticleController;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Main;

import org.json.JSONObject;

/**
 * Opens the article's page outside the app: in a custom tab when the preferences ask for one,
 * else in the browser, as links in the article do.
 */
public class OpenInBrowserAction extends ShareAction {
	public OpenInBrowserAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		String url = fDocumentInfo.get("url");
		// The same preference decides as for links in the article; this opens the page's URL, not
		// the short link.
		if (FeedlyPreferences.INSTANCE.useChromeCustomTabs()) {
			ArticleController.openCustomTab(main, url);
		} else {
			main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
