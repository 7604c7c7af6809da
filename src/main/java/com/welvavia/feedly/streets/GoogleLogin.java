package com.welvavia.feedly.streets;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Signs in with the vendor account (ID token and e-mail) through the on-device sign-in services and
 * pushes the account, or the failure's status code, to the notifier given to askConnect.
 */
public class GoogleLogin extends Service {

  /** Every service sees every activity result; this one acts on its own request code only. */
  static final int RC_SIGN_IN = 9001;
  /**
   * This is read only when the client is first built. Changing it afterwards does not affect the
   * cached client.
   */
  public static String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID";

  private GoogleSignInClient fClient;
  private INotify<GoogleSignInAccount> fNotify;

  GoogleSignInClient client() {
    if (fClient == null) {
      GoogleSignInOptions options = new GoogleSignInOptions.Builder(
          GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(SERVER_CLIENT_ID).requestEmail()
          .build();
      fClient = GoogleSignIn.getClient(getContext(), options);
    }
    return fClient;
  }

  public void askConnect(INotify<GoogleSignInAccount> notify) {
    // A second askConnect before the result replaces the earlier notifier. Only the latest one
    // gets the reply.
    fNotify = notify;
    getContext().startActivityForResult(client().getSignInIntent(), RC_SIGN_IN);
  }

  public void logout() {
    client().signOut();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != RC_SIGN_IN) {
      return;
    }
    Reply<GoogleSignInAccount> reply = new Reply<GoogleSignInAccount>();
    try {
      // On ApiException the reply carries its status code and no account.
      reply.setData(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
    } catch (ApiException e) {
      reply.setStatus(e.getStatusCode());
    }
    reply.setNotify(fNotify);
    // The notifier is cleared before sending, so it is answered at most once.
    fNotify = null;
    reply.sendReply();
  }
}
