package com.welvavia.feedly;

import com.welvavia.feedly.miro.templates_twitter;
import com.welvavia.feedly.utils.Json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A window showing the Twitter account for a document (keys "url" and "title"): the signed-in
 * user with the tweet the document would make, or a note that Twitter is not connected. The
 * page's Logout button ($post('resetAuth')) signs the user out.
 */
public class TwitterController extends WebController {

	private final Map<String, String> fDocumentInfo = new HashMap<String, String>();

	public void setDocumentInfo(Map<String, String> info) {
		fDocumentInfo.clear();
		fDocumentInfo.putAll(info);
		if (!fDocumentInfo.containsKey("shortURL")) {
			fDocumentInfo.put("shortURL", fDocumentInfo.get("url"));
		}
	}

	@Override
	public void buildView() {
		String user = fPrefs.getTwitterUser();
		if (user == null || fPrefs.getTwitterAccessToken(user) == null) {
			setBootstrapContent(templates_twitter.T.noTwitter());
		} else {
			JSONObject status = new JSONObject();
			Json.put(status, "text", templates_twitter.T.tweet(fDocumentInfo, user, null));
			JSONObject info = new JSONObject();
			Json.put(info, "name", user);
			Json.put(info, "status", status);
			setBootstrapContent(templates_twitter.T.viewInfo(info));
		}
		super.buildView();
	}

	public void resetAuth(Object[] args) {
		String user = fPrefs.getTwitterUser();
		fPrefs.edit();
		fPrefs.setTwitterAccessToken(null, user);
		fPrefs.setTwitterUser(null);
		fPrefs.commit();
		buildView();
	}
}
