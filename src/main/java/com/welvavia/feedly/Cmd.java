/*
 * A runnable command whose TweetArticle subclass looks up "article" by name and runs a
 * PostToTwitterAction on it with an empty JSONObject.
 */
package com.welvavia.feedly;

import com.welvavia.feedly.action.PostToTwitterAction;
import com.welvavia.feedly.command.WM;

import org.json.JSONObject;

abstract class Cmd implements Runnable {
	static class TweetArticle extends Cmd {
		@Override
		public void run() {
			ArticleController c =
					(ArticleController)WM.getByName("article");
			// If the lookup returns null, the command does nothing.
			if (c != null) {
				c.execute(new PostToTwitterAction(new JSONObject()));
			}
		}
	}
}
