package com.welvavia.feedly;

import com.welvavia.feedly.miro.templates_twitter;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A window showing the Twitter account for a document (keys "url" and "title"): the signed-in
 * user as the service's credentials check returns it, with the tweet the document would make, or a
 * note that Twitter is not connected. The page's Logout button ($post('resetAuth')) signs the user
 * out.
 */
public class TwitterController extends WebController {

	private final Map<String, String> fDocumentInfo = new HashMap<String, String>();

	public void setDocumentInfo(Map<String, String> info) {
		fDocumentInfo.clear();
		fDocumentInfo.putAll(info);
		// After this the "shortURL" key is always present; its value is null when "url" is missing
		// too.
		if (!fDocumentInfo.containsKey("shortURL")) {
			fDocumentInfo.put("shortURL", fDocumentInfo.get("url"));
		}
	}

	@Override
	public void buildView() {
		String user = fPrefs.getTwitterUser();
		// A user without a stored token counts as not connected.
		if (user == null || fPrefs.getTwitterAccessToken(user) == null) {
			setBootstrapContent(templates_twitter.T.noTwitter());
		} else {
			// an empty page until the signed-in user's lookup answers
			setBootstrapContent("");
			Streets.getInstance().getTwitter().askVerifyCredentials(new Task<JSONObject>() {
				@Override
				public void finished(Reply<JSONObject> reply) {
					// Any nonzero status, or a reply without data, gives the not-connected page.
					JSONObject info = reply.getStatus() == 0 ? reply.getData() : null;
					if (info != null) {
						JSONObject status = new JSONObject();
						Json.put(status, "text", templates_twitter.T.tweet(fDocumentInfo, null, null));
						Json.put(info, "status", status);
					}
					setBootstrapContent(info == null ? templates_twitter.T.noTwitter()
							: templates_twitter.T.viewInfo(info));
					// The reply can come after super.buildView below has shown the empty page, so
					// the new content is loaded again here.
					load();
				}
			});
		}
		super.buildView();
	}

	public void resetAuth(Object[] args) {
		String user = fPrefs.getTwitterUser();
		fPrefs.edit();
		fPrefs.setTwitterAccessToken(null, user);
		fPrefs.setTwitterUser(null);
		fPrefs.commit();
		// With the user now null, rebuilding shows the not-connected page.
		buildView();
	}
}
