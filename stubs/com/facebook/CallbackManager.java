package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/**
 * Stand-in for the social-login SDK's callback manager: hands an activity result of the login
 * request code to the callback that LoginManager registered on it.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new LoginManager.LoginCallbacks();
		}
	}
}
