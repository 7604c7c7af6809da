package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' sign-in entry point (the sign-in service is not served here, and no
 * sign-in is rebuilt): every sign-in answers "cancelled" (status 12501) unless a test's own call to
 * setResult gave an account.
 */
public final class GoogleSignIn {
  public static final int SIGN_IN_CANCELLED = 12501;

  private static GoogleSignInAccount sAccount;

  private GoogleSignIn() {
  }

  /** For tests only: the account that the next sign-ins answer with; null means cancelled. */
  public static synchronized void setResult(GoogleSignInAccount account) {
    sAccount = account;
  }

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  /**
   * The intent is ignored here, while Play services reads the sign-in result from it.
   */
  public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    if (sAccount == null) {
      return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
    }
    return new Task<GoogleSignInAccount>(sAccount, null);
  }
}
