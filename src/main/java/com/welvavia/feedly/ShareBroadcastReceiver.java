package com.welvavia.feedly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The custom tab's Share button: the browser sends the shown page's URL as the intent data, and
 * a chooser offers the apps that can share it.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getDataString();
		// A broadcast without data names no page, so nothing is offered.
		if (url == null) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, url);
		Intent chooser = Intent.createChooser(send, "Share link");
		// The receiver's context is not an activity, so the chooser must start in a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
