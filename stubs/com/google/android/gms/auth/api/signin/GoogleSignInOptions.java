package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' sign-in options (the sign-in service is not served here): it only
 * records what is requested.
 */
public class GoogleSignInOptions {
  /**
   * Here the default options request nothing, whereas Play services' DEFAULT_SIGN_IN requests the
   * user's id and profile.
   */
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

  final String fServerClientId;
  final boolean fEmail;

  GoogleSignInOptions(String serverClientId, boolean email) {
    fServerClientId = serverClientId;
    fEmail = email;
  }

  public static final class Builder {
    private String fServerClientId;
    private boolean fEmail;

    public Builder(GoogleSignInOptions options) {
      fServerClientId = options.fServerClientId;
      fEmail = options.fEmail;
    }

    public Builder requestIdToken(String serverClientId) {
      fServerClientId = serverClientId;
      return this;
    }

    public Builder requestEmail() {
      fEmail = true;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(fServerClientId, fEmail);
    }
  }
}
