package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' sign-in client (the sign-in service is not served here): the
 * sign-in intent names an action that nothing on the device handles; signing out drops the account
 * that a test set.
 */
public class GoogleSignInClient {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";

  final GoogleSignInOptions fOptions;

  GoogleSignInClient(GoogleSignInOptions options) {
    fOptions = options;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN);
  }

  public Task<Void> signOut() {
    GoogleSignIn.setResult(null);
    return new Task<Void>(null, null);
  }
}
