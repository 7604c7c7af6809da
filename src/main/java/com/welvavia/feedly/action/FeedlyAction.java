package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

/**
 * An operation of the reader's web app on the article (save, pocket, instapaper, keep_unread,
 * next, prev): the op and the article go to the main page as an app event
 * {type:"feedly.action", op, resourceId, url, title}, and its web app performs it.
 */
public class FeedlyAction extends ShareAction {
	private final String fOp;

	/**
	 * For callers without a view event: the event is an empty object.
	 */
	public FeedlyAction(String op) {
		this(new JSONObject(), op);
	}

	public FeedlyAction(JSONObject evt, String op) {
		super(evt);
		fOp = op;
	}

	@Override
	public void run(Main main) {
		JSONObject msg = new JSONObject();
		Json.put(msg, "type", "feedly.action");
		Json.put(msg, "op", fOp);
		// An article that was set wins over the resourceId of the document info.
		Json.put(msg, "resourceId", fArticle != null ? fArticle.getResourceId() : fDocumentInfo.get("resourceId"));
		Json.put(msg, "url", fDocumentInfo.get("url"));
		Json.put(msg, "title", fDocumentInfo.get("title"));
		// The main window's web app receives the op and performs it.
		WM.getMain().onappevent(msg);
	}
}
