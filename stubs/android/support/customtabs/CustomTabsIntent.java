package android.support.customtabs;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the support library's custom-tabs intent (the customtabs artifact is not served by
 * any registry here): the Builder puts what it is given into an ACTION_VIEW intent as the
 * Custom Tabs extras, and launchUrl starts that intent for the URL.
 */
public final class CustomTabsIntent {
	static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
	static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
	static final String EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY";
	static final String EXTRA_ENABLE_URLBAR_HIDING = "android.support.customtabs.extra.ENABLE_URLBAR_HIDING";
	static final String EXTRA_CLOSE_BUTTON_ICON = "android.support.customtabs.extra.CLOSE_BUTTON_ICON";
	static final String EXTRA_ACTION_BUTTON_BUNDLE = "android.support.customtabs.extra.ACTION_BUTTON_BUNDLE";
	static final String EXTRA_EXIT_ANIMATION_BUNDLE = "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE";
	static final String KEY_ICON = "android.support.customtabs.customaction.ICON";
	static final String KEY_DESCRIPTION = "android.support.customtabs.customaction.DESCRIPTION";
	static final String KEY_PENDING_INTENT = "android.support.customtabs.customaction.PENDING_INTENT";

	public final Intent intent;
	public final Bundle startAnimationBundle;

	CustomTabsIntent(Intent intent, Bundle startAnimationBundle) {
		this.intent = intent;
		this.startAnimationBundle = startAnimationBundle;
	}

	public void launchUrl(Context context, Uri url) {
		intent.setData(url);
		context.startActivity(intent, startAnimationBundle);
	}

	public static final class Builder {
		private final Intent fIntent = new Intent(Intent.ACTION_VIEW);
		private Bundle fStartAnimationBundle;

		public Builder() {
			// This stub stores EXTRA_SESSION as a null Bundle extra, while the support library's
			// Builder puts the key as a null binder through a Bundle merged into the intent's
			// extras.
			fIntent.putExtra(EXTRA_SESSION, (Bundle) null);
		}

		public Builder setToolbarColor(int color) {
			fIntent.putExtra(EXTRA_TOOLBAR_COLOR, color);
			return this;
		}

		public Builder setShowTitle(boolean showTitle) {
			fIntent.putExtra(EXTRA_TITLE_VISIBILITY_STATE, showTitle ? 1 : 0);
			return this;
		}

		/**
		 * Unlike the support library, which also writes the action button's tint flag (false for
		 * this overload), this stub puts only the icon, description and pending intent.
		 */
		public Builder setActionButton(Bitmap icon, String description, PendingIntent pendingIntent) {
			Bundle b = new Bundle();
			b.putParcelable(KEY_ICON, icon);
			b.putString(KEY_DESCRIPTION, description);
			b.putParcelable(KEY_PENDING_INTENT, pendingIntent);
			fIntent.putExtra(EXTRA_ACTION_BUTTON_BUNDLE, b);
			return this;
		}

		public Builder enableUrlBarHiding() {
			fIntent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, true);
			return this;
		}

		public Builder setCloseButtonIcon(Bitmap icon) {
			fIntent.putExtra(EXTRA_CLOSE_BUTTON_ICON, icon);
			return this;
		}

		public Builder setStartAnimations(Context context, int enterResId, int exitResId) {
			fStartAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle();
			return this;
		}

		public Builder setExitAnimations(Context context, int enterResId, int exitResId) {
			fIntent.putExtra(EXTRA_EXIT_ANIMATION_BUNDLE, ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle());
			return this;
		}

		public CustomTabsIntent build() {
			return new CustomTabsIntent(fIntent, fStartAnimationBundle);
		}
	}
}
