package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' signed-in account (the sign-in service is not served here): the id,
 * e-mail and ID token that a test gives it.
 */
public class GoogleSignInAccount {
  private final String fId;
  private final String fEmail;
  private final String fIdToken;

  public GoogleSignInAccount(String id, String email, String idToken) {
    fId = id;
    fEmail = email;
    fIdToken = idToken;
  }

  public String getId() {
    return fId;
  }

  public String getEmail() {
    return fEmail;
  }

  public String getIdToken() {
    return fIdToken;
  }
}
