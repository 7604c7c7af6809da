package com.welvavia.feedly.action;

import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.welvavia.feedly.Main;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Shares the article's link on the social network through its share page. Without a session the
 * user signs in first; the sign-in callback then sends the article view {type:"facebook",
 * session:"open"}, and the view runs this action again.
 */
public class PostToFacebookAction extends ShareAction {
	public PostToFacebookAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		// Without a session only the sign-in starts; the share waits until the article view runs
		// this action again.
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithReadPermissions(main, Arrays.asList("email"));
			return;
		}
		Uri share = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
				.appendQueryParameter("u", fDocumentInfo.get("url")).build();
		main.startActivity(new Intent(Intent.ACTION_VIEW, share));
	}
}
