package com.welvavia.feedly.action;

import android.content.Intent;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.R;
import com.welvavia.feedly.Sign;
import com.welvavia.feedly.TwitterAuth;
import com.welvavia.feedly.TwitterController;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.style.VisibilityAnimationType;

import org.json.JSONObject;

/**
 * Posts the article to the microblog service: with a stored user and token the post composer
 * (TwitterController) opens; otherwise the user signs in first in TwitterAuth, started with
 * request code 1234, on whose result the article view runs this action again.
 */
public class PostToTwitterAction extends ShareAction {
	public static final int REQUEST_CODE = 1234;

	public PostToTwitterAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(final Main main) {
		FeedlyPreferences prefs = FeedlyPreferences.INSTANCE;
		String userId = prefs.getTwitterUser();
		// Both the user and that user's token are needed, the same check TwitterController makes
		// when it builds.
		if (userId != null && prefs.getTwitterAccessToken(userId) != null) {
			TwitterController c = new TwitterController();
			c.init("twitter", main);
			c.getStyle().setEffect(VisibilityAnimationType.FADE);
			// Set before buildView, since the tweet text is made from this document info.
			c.setDocumentInfo(fDocumentInfo);
			c.buildView();
			c.show();
			return;
		}
		Streets.getInstance().getTwitter().askGetAuthorizationURL(new Task<String>() {
			@Override
			public void finished(Reply<String> reply) {
				// Status 0 brings the sign-in URL, which TwitterAuth opens; any other status only
				// warns.
				if (reply.getStatus() == 0) {
					Intent intent = new Intent(main, TwitterAuth.class);
					intent.putExtra("url", reply.getData());
					main.startActivityForResult(intent, REQUEST_CODE);
					main.overridePendingTransition(R.anim.from_bottom, R.anim.empty);
				} else {
					Sign.showWarning("Cannot login with Twitter now.");
				}
			}
		});
	}
}
