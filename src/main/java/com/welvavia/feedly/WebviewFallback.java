package com.welvavia.feedly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Used when no browser offers custom tabs: the page opens in whatever app views it.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
	@Override
	public void openUri(Activity activity, Uri uri) {
		// No chooser is built: the system picks the default viewer or asks the user.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
