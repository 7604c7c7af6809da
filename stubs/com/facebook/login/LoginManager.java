package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the social-login SDK's LoginManager. No login screen and no sign-in service: a
 * login ends, on the main thread, as an activity result for the last registered callback manager,
 * RESULT_OK when a current AccessToken is set (only a test's own call sets one) and
 * RESULT_CANCELED otherwise.
 */
public class LoginManager {
	static final int LOGIN_REQUEST_CODE = 64206;
	private static final LoginManager sInstance = new LoginManager();

	private LoginCallbacks fCallbacks;

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		fCallbacks = (LoginCallbacks) callbackManager;
		fCallbacks.fCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final LoginCallbacks callbacks = fCallbacks;
		// With no callback manager registered nothing happens here. The SDK would still start its
		// login activity.
		if (callbacks == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int result = AccessToken.getCurrentAccessToken() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
				callbacks.onActivityResult(LOGIN_REQUEST_CODE, result, null);
			}
		});
	}

	/** What CallbackManager.Factory creates. */
	public static class LoginCallbacks implements CallbackManager {
		FacebookCallback<LoginResult> fCallback;

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != LOGIN_REQUEST_CODE || fCallback == null) {
				return false;
			}
			AccessToken token = AccessToken.getCurrentAccessToken();
			if (resultCode == Activity.RESULT_OK && token != null) {
				fCallback.onSuccess(new LoginResult(token));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				fCallback.onCancel();
			} else {
				fCallback.onError(new com.facebook.FacebookException("login failed"));
			}
			return true;
		}
	}
}
