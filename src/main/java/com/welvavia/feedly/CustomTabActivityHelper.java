/*
 * Launches a URI in a custom tab only when the package manager reports at least one service for
 * the custom-tabs action. When none is found, it hands the URI to the caller's fallback, or does
 * nothing if the fallback is null.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import java.util.List;

/**
 * Opens a page in a custom tab when an installed browser offers the custom-tabs service, and
 * through the fallback otherwise.
 */
public class CustomTabActivityHelper {
	static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

	public interface CustomTabFallback {
		void openUri(Activity activity, Uri uri);
	}

	public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
		List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0);
		if (services == null || services.isEmpty()) {
			if (fallback != null) {
				fallback.openUri(activity, uri);
			}
			return;
		}
		// The first matching service's package becomes the intent's target, so the tab opens in
		// that browser; which one is first follows the package manager's order.
		customTabsIntent.intent.setPackage(services.get(0).serviceInfo.packageName);
		customTabsIntent.launchUrl(activity, uri);
	}
}
