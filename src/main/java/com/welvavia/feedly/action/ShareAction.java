package com.welvavia.feedly.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.welvavia.feedly.Main;
import com.welvavia.feedly.Sign;
import com.welvavia.feedly.model.JsonEntry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shares the article shown in the article view. The view sets the article and its document info
 * (url, title, shortURL and, for a feed entry, content, originTitle, resourceId, hashtag) before
 * it runs; by itself ("actionFeedlySharePrepare:") it only holds them, ready for the share.
 */
public class ShareAction extends Action {
	protected final JSONObject fEvent;
	protected JsonEntry fArticle;
	protected Map<String, String> fDocumentInfo = new HashMap<String, String>();

	public ShareAction(JSONObject evt) {
		fEvent = evt;
	}

	public void setArticle(JsonEntry article) {
		fArticle = article;
	}

	/** Copied, since the view refills its map for the next article. */
	public void setDocumentInfo(Map<String, String> info) {
		fDocumentInfo = new HashMap<String, String>(info);
	}

	/** The short URL when one is known, else the page's URL. */
	protected String link() {
		String s = fDocumentInfo.get("shortURL");
		// {url:"u"} gives "u"; {url:"u", shortURL:"s"} gives "s".
		return s != null ? s : fDocumentInfo.get("url");
	}

	protected String title() {
		String s = fDocumentInfo.get("title");
		// Never null, so it can be joined into text or used as a clip label.
		return s != null ? s : "";
	}

	/** Sends the link as plain text to the given app, or says that the app is missing. */
	protected void sendTo(Main main, String pkg, String appName) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The intent goes to that one app only; no chooser appears.
		send.setPackage(pkg);
		send.putExtra(Intent.EXTRA_TEXT, link());
		try {
			main.startActivity(send);
		} catch (ActivityNotFoundException e) {
			Sign.showError(appName + " is not installed.");
		}
	}

	@Override
	public void run(Main main) {
	}
}
