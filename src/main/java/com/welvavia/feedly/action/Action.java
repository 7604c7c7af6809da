package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;

/**
 * Something the user asked for from the article view; a Runner runs it on the UI thread.
 */
public abstract class Action {
	/**
	 * Runner calls this on the UI thread, with the activity to start intents from.
	 */
	public abstract void run(Main main);
}
