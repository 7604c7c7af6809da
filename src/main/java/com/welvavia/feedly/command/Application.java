/*
 * Runs app-level commands that each take an Object[] of arguments: device feedback, the soft
 * keyboard, URLs and store links, preferences and session storage, home-screen shortcuts, and
 * sign-in with Google, Twitter and Facebook. Each sign-in command starts an asynchronous flow
 * (AccountManager, Google sign-in, a Twitter authorization activity, or the Facebook
 * LoginManager). Each flow ends by building a JSONObject whose "type" names the provider and
 * scope, such as "login", "google.login.full" or "twitter.login.full", and handing it to
 * onappevent on the main or root controller. A Twitter login that needs the browser step registers
 * this object as an observer for type "2345", and update() then picks up the stored Twitter user
 * and token. Session and setting values are kept through fPrefs, and CONTEXT is a static map
 * shared by every instance.
 */
package com.welvavia.feedly.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.welvavia.feedly.ArticleController;
import com.welvavia.feedly.Controller;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.MailSender;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.R;
import com.welvavia.feedly.Sign;
import com.welvavia.feedly.TwitterAuth;
import com.welvavia.feedly.Utils;
import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.bridge.Execution;
import com.welvavia.feedly.streets.INotify;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.streets.Twitter;
import com.welvavia.feedly.style.Theme;
import com.welvavia.feedly.utils.IObserver;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.NotificationCenter;
import com.welvavia.feedly.utils.Shelf;
import com.welvavia.feedlyremotelib.SessionInfo;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.Token;

public class Application extends Command implements IObserver {
    /**
     * Static, so every instance registers its Facebook callback on the same CallbackManager.
     */
    public static CallbackManager sCallbackManager = CallbackManager.Factory.create();
    private static String ACCT_TYPE_GOOGLE = "com.google";
    private static String ACCT_TYPE_TWITTER = "com.twitter.android.auth.login";
    private static String ACCT_TYPE_FACEBOOK = "com.facebook.auth.login";
    /**
     * OAUTH_TOKEN and OAUTH_SECRET start as null and are filled in by the two AccountManager
     * callbacks in __askTwitterLoginViaAccountManager. TWITTER_TOKEN and TWITTER_SECRET are passed
     * as AccountManager auth token types.
     */
    String OAUTH_TOKEN, OAUTH_SECRET, TWITTER_TOKEN = "com.twitter.android.oauth.token", TWITTER_SECRET = "com.twitter.android.oauth.token.secret", TAG = "twitter.auth";

    /**
     * A ConcurrentHashMap accepts no null keys or values. This is why setContext removes an entry
     * when the value is null instead of storing it, and a null key makes either call throw
     * NullPointerException.
     */
    public static Map<String, Object> CONTEXT = new ConcurrentHashMap<String, Object>();

    @Override
    public void setSelf(Controller feedley) {
        super.setSelf(feedley);
        // The "onResume" observer is registered only when the controller is the main one. Other
        // controllers still register the Facebook callback below.
        if (feedley != null && feedley.isMain())
            NotificationCenter.INSTANCE.registerObserver(this, "onResume");
        // Every Facebook login outcome is reported as a "facebook.login.full" event to the main
        // controller. Success adds auth and facebookId, cancel adds cancelled=true, and an error
        // adds its message.
        LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                JSONObject msg = new JSONObject();
                Json.put(msg, "type", "facebook.login.full");
                // If no current access token exists after success, the event carries only its
                // type.
                if (accessToken != null) {
                    Json.put(msg, "auth", accessToken.getToken());
                    Json.put(msg, "facebookId", accessToken.getUserId());
                }
                WM.getMain().onappevent(msg);
                // An article view waiting to share runs its action again once the session is open.
                for (Controller c : WM.allControllers()) {
                    if (c instanceof ArticleController)
                        c.onevent(Events.FACEBOOK_OPEN);
                }
            }

            @Override
            public void onCancel() {
                JSONObject msg = new JSONObject();
                Json.put(msg, "type", "facebook.login.full");
                Json.put(msg, "cancelled", true);
                WM.getMain().onappevent(msg);
            }

            @Override
            public void onError(FacebookException error) {
                JSONObject msg = new JSONObject();
                Json.put(msg, "type", "facebook.login.full");
                Json.put(msg, "error", error.getMessage());
                WM.getMain().onappevent(msg);
            }
        });
    }

    public void vibrate(Object[] args) {
        // The duration in milliseconds defaults to 300 when no first argument is given.
        Integer rate = argAt(args, 0, 300);
        ((Vibrator) fMain.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(rate);
    }

    public void hapticFeedback(Object[] args) {
        // Names are matched ignoring case. Any name other than the three below produces no
        // feedback.
        String feedback = argAt(args, 0, "keyboard_tap");
        if ("keyboard_tap".equalsIgnoreCase(feedback)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } else if ("long_press".equalsIgnoreCase(feedback)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } else if ("virtual_key".equalsIgnoreCase(feedback)) {
            fSelf.getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void keyboard(Object[] args) {
        String layout = argAt(args, 0, "hide");
        // Only the exact string "show" shows the keyboard. The default "hide" and any other value
        // hide it.
        boolean show = "show".equals(layout);
        InputMethodManager imm = (InputMethodManager) fMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, show falls back to toggling the soft input, and hide uses the
        // window's own token.
        if (show) {
            if (fMain.getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(fMain.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        } else {
            if (fMain.getCurrentFocus() == null) {
                imm.hideSoftInputFromWindow(fMain.getWindow().getDecorView().getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(fMain.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void setReloadOnRehydrate(Object[] args) {
        Boolean boolValue = argAt(args, 0, false);
        // The value is stored under this exact shelf key, so any reader must use the same
        // spelling.
        Shelf.getInstance().place("relaod.on.rehydrate", boolValue);
    }

    public void presentView(Object[] args) {
        fMain.removeSplash();
    }

    public void setBadgeNumber(Object[] args) throws Exception {
        // The number is only logged and no badge is changed.
        Integer signedNumber = argAt(args, 0, 0);
        fLog.d(getCommandName(), ".setBadgeNumber: ", signedNumber);
    }

    public void openURL(Object[] args) {
        String url = argAt(args, 0, null);
        // A missing or null URL is ignored without opening anything.
        if (url == null)
            return;
        fLog.d(getCommandName(), ".openURL: ", url);
        openURL0(url);
    }

    private void openURL0(String url) {
        // Utils.toPlayStoreIntent is tried first. When it returns null, the URL opens through a
        // generic ACTION_VIEW intent.
        Intent intent = Utils.toPlayStoreIntent(url);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }
        fMain.startActivity(intent);
        // Both the entering and exiting transitions use the same animation.
        fMain.overridePendingTransition(R.anim.hyper, R.anim.hyper);
    }

    public void requestMothershipReload(Object[] args) {
        String payload = (String) args[0];
        // The reason is only logged and no reload is started here.
        debug("requesting mothership reload because: %s", payload);
    }

    public void switchToNextTheme(Object[] args) {
        String current = (String) args[0];
        debug("switchingToNextTheme: current=%s", current);
        // Any value other than "white", including null, switches to "white". For example, "black"
        // gives "white" and "white" gives "black".
        if ("white".equals(current)) {
            fPrefs.setTheme("black");
        } else {
            fPrefs.setTheme("white");
        }
    }

    public void setUserSetting(Object[] args) {
        String tabPath = (String) args[0];
        String top = (String) args[1];
        fPrefs.setUserSetting(tabPath, top);
    }

    public void updateUserSettings(Object[] args) {
        JSONObject settings = argAt(args, 0, null);
        Boolean silent = argAt(args, 1, false);
        if (settings == null)
            return;
        // setSilentUpdates returns the previous flag. It is restored after updateSettings, so the
        // silent mode applies only to this one update.
        boolean originalSilentSetting = fPrefs.setSilentUpdates(silent);
        fPrefs.updateSettings(settings);
        fPrefs.setSilentUpdates(originalSilentSetting);
    }

    public void setContext(Object[] args) {
        // Both arguments default to null, so a call with only a key removes that key.
        String key = argAt(args, 0, null);
        Object value = argAt(args, 1, null);
        if (value == null) {
            CONTEXT.remove(key);
        } else {
            CONTEXT.put(key, value);
        }
    }

    public void setTheme(Object[] args) {
        JSONObject data = argAt(args, 0, null);
        // A missing or non-object first argument leaves the current theme data unchanged.
        if (data != null) {
            Theme.INSTANCE.setData(data);
        }
    }

    public void clearCaches(Object[] args) {
        WM.getMain().clearAllWebViewCaches();
    }

    public void openAppStore(Object[] posparams) {
        String packageId = argAt(posparams, 0, null);
        String storeId = argAt(posparams, 1, null);
        String countryId = argAt(posparams, 2, null);
        String url;
        try {
            // getPackageInfo throws when the Play Store package is not installed. The catch then
            // switches to the web store URL, so the link opens either way.
            fMain.getPackageManager().getPackageInfo("com.android.vending", 0);
            url = "market://details?id=" + packageId;
        } catch (Exception e) {
            url = "https://play.google.com/store/apps/details?id=" + packageId;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the store in its own task. CLEAR_WHEN_TASK_RESET drops it from this task
        // if the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        fMain.startActivity(intent);
    }

    public void composeMail(Object[] args) {
        JSONObject options = (JSONObject) args[0];
        MailSender mailSender = new MailSender(fMain);
        mailSender.processCCReceipients();
        // HTML mode is on unless the options set "ishtml" to false.
        mailSender.setIsHTML(options.optBoolean("ishtml", true));

        // The to, cc and bcc lists are each optional and are set only when present as JSON arrays.
        JSONArray toAddresses = options.optJSONArray("to");
        if (toAddresses != null)
            mailSender.setTo(Json.toJavaArray(toAddresses));

        JSONArray ccAddresses = options.optJSONArray("cc");
        if (ccAddresses != null)
            mailSender.setCC(Json.toJavaArray(ccAddresses));

        JSONArray bccAddresses = options.optJSONArray("bcc");
        if (bccAddresses != null)
            mailSender.setBCC(Json.toJavaArray(bccAddresses));

        // optString returns an empty string for a missing key, so a missing subject or body gives
        // empty text, not null.
        mailSender.setSubject(options.optString("subject"));
        mailSender.setBody(options.optString("body"));
        mailSender.presentComposeActivity();
    }

    public void onUserIdentified(Object[] args) {
        String userEmailAddress = (String) args[0];
        Streets.getInstance().onUserIdentified(userEmailAddress);
    }

    public void askGoogleLogin(Object[] args) {
        // The scope becomes the suffix of the reported event type, for example "full" gives
        // "google.login.full".
        String scopeType = argAt(args, 0, "full");
        Streets.getInstance().getGooglePlus().askConnect(new INotify<GoogleSignInAccount>() {
            @Override
            public void notify(Reply<GoogleSignInAccount> reply) {
                notifyGooglePlusLogin(reply, scopeType);
            }
        });

    }

    private void notifyGooglePlusLogin(Reply<GoogleSignInAccount> reply, String scopeType) {
        fLog.i(">>>> notifyGooglePlusLogin: ", reply.getData());
        JSONObject msg = new JSONObject();
        GoogleSignInAccount googleSignInAccount = reply.getData();

        String idToken = null;
        String email = null;
        String gid = null;

        // The event always carries its type and the reply status in "rc", whether or not sign-in
        // produced credentials.
        Json.put(msg, "type", "google.login." + scopeType);
        Json.put(msg, "rc", reply.getStatus());

        if (googleSignInAccount != null) {
            idToken = googleSignInAccount.getIdToken();
            email = googleSignInAccount.getEmail();
            gid = googleSignInAccount.getId();
        }
        // Credentials are added only when both the ID token and the email are present. googleId is
        // optional on top of them. Otherwise the event is sent without auth fields.
        if (idToken != null && email != null) {
            Json.put(msg, "auth", idToken);
            Json.put(msg, "userEmail", email);
            Json.put(msg, "tokenType", "idToken");
            if (gid != null) {
                Json.put(msg, "googleId", gid);
            }
            fLog.i("google-plus session-[good]");
            fMain.getRootController().onappevent(msg);
        } else {
            fLog.i("google-plus  session-[no auth]: ", msg);
            fMain.getRootController().onappevent(msg);
        }
    }

    public void askGoogleLogout(Object[] objects) {
        // The Google sign-in is dropped first, then the stored session is cleared, then the
        // Streets session is logged out.
        Streets.getInstance().getGooglePlus().logout();
        fPrefs.clearSession();
        Streets.getInstance().logout();
    }

    public void askLogin(Object[] args) {
        AccountManager am = AccountManager.get(fMain);
        AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                notifyGoogleAccountLogin(future, false);

            }
        };
        String scopeString = (String) args[0];
        // The first argument is the auth token type (scope). Choosing by features lets
        // AccountManager pick or prompt for a Google account, and the result goes to
        // notifyGoogleAccountLogin as a plain "login".
        am.getAuthTokenByFeatures(ACCT_TYPE_GOOGLE, scopeString, null, fMain, null, null, loginCallback, null);
    }

    public void askRenewLogin(Object[] args) {
        AccountManager am = AccountManager.get(fMain);
        JSONObject settings = (JSONObject) args[0];
        String oldAuthToken = Json.get(settings, "auth");
        String userEmail = Json.get(settings, "userEmail");
        fLog.w("invalidating token");
        // The old token is invalidated first. Otherwise AccountManager could return the same
        // cached token from the request below.
        am.invalidateAuthToken(ACCT_TYPE_GOOGLE, oldAuthToken);
        Account foundAccont = null;
        Account[] accounts = am.getAccountsByType(ACCT_TYPE_GOOGLE);
        // The account whose name equals the stored userEmail is reused. If none matches, the
        // request falls back to letting AccountManager choose a Google account.
        for (Account account : accounts) {
            if (account.name.equals(userEmail)) {
                foundAccont = account;
                break;
            }
        }

        AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                notifyGoogleAccountLogin(future, true);
            }
        };

        // The scope is the second argument here, after the settings object.
        String scopeString = (String) args[1];
        if (foundAccont != null) {
            am.getAuthToken(foundAccont, scopeString, null, fMain, loginCallback, null);
        } else {
            am.getAuthTokenByFeatures(ACCT_TYPE_GOOGLE, scopeString, null, fMain, null, null, loginCallback, null);
        }
    }

    @Override
    public void update(Object distributor, String type, Object... event) {
        // A "2345" notification follows the Twitter authorization activity. If a user and token
        // are now stored, their credentials are verified and reported with scope "full". Otherwise
        // a warning is shown.
        if ("2345".equals(type)) {
            FeedlyPreferences prefs = FeedlyPreferences.INSTANCE;
            String userId = prefs.getTwitterUser();
            Token token = prefs.getTwitterAccessToken(userId);
            if (userId != null & token != null) {
                prepareTwitterSessionData(token, "full");
            } else {
                Sign.showWarning("Twitter status not available.");
            }

        } else {
            // For "onResume" the intent passed as the first event argument is only logged.
            if ("onResume".equals(type)) {
                Intent mainIntent = (Intent) event[0];
                fLog.i("onResume intent --> ", mainIntent);
            }
        }
    }

    @Execution(thread = "background")
    public void askTwitterLogin(Object[] args) {
        // The scope defaults to "full" and becomes the suffix of "twitter.login.<scope>".
        String scope = argAt(args, 0, "full");
        askTwitterLoginViaSDK(scope, "email");
    }

    private void askTwitterLoginViaSDK(String scope, String modifiedScope) {
        Twitter tw = Streets.getInstance().getTwitter();
        FeedlyPreferences prefs = FeedlyPreferences.INSTANCE;
        String userId = prefs.getTwitterUser();
        Token token = prefs.getTwitterAccessToken(userId);
        // A stored user and token skip authorization and go straight to verifying credentials.
        if (userId != null && token != null) {
            prepareTwitterSessionData(token, scope);
        } else {
            // This object is registered for "2345" before the activity starts, so update() is
            // already listening when the flow notifies that type.
            NotificationCenter.INSTANCE.registerObserver(this, "2345");
            tw.askGetAuthorizationURL(new Task<String>() {
                @Override
                public void finished(Reply<String> reply) {
                    // Status 0 means the authorization URL was obtained. TwitterAuth is opened
                    // with it under request code 2345, and any other status only shows a warning.
                    if (reply.getStatus() == 0) {
                        String url = reply.getData();
                        Intent intent = new Intent(fMain, TwitterAuth.class);
                        intent.putExtra("url", url);
                        fMain.startActivityForResult(intent, 2345);
                        fMain.overridePendingTransition(R.anim.from_bottom, R.anim.empty);
                    } else {
                        Sign.showWarning("Cannot login with Twitter now.");
                    }
                }
            });
        }
    }

    private void __askTwitterLoginViaAccountManager(Account[] accounts, String scope, String modifiedScope) {
        AccountManager am = AccountManager.get(fMain);
        AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                notifyTwitterAccountLogin(future, false, scope, modifiedScope);
            }
        };

        // Only the first account is used, so the array must hold at least one entry.
        Account account = accounts[0];
        fLog.i(TAG, "Calling getAuthToken(...,TWITTER_TOKEN) ");
        // The token and the secret are requested in two separate calls whose callbacks may finish
        // in either order. Each stores its value in a shared field and checks whether the other
        // has already arrived.
        am.getAuthToken(account, TWITTER_TOKEN, null, fMain, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                fLog.i(TAG, "Callback TWITTER_TOKEN: " + TWITTER_TOKEN);
                try {
                    Bundle values = future.getResult();
                    fLog.i(TAG, "Got com.twitter.android.oauth.token");
                    OAUTH_TOKEN = values.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is only logged here once the secret has arrived too. Nothing else
                    // uses the pair in this callback.
                    if (OAUTH_SECRET != null) {
                        fLog.i(TAG, "Prepare to Tweet with Token and Secret");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fLog.e(TAG, "EXCEPTION@AUTHTOKEN");
                }
            }
        }, null);

        fLog.i(TAG, "Calling getAuthToken(...,TWITTER_SECRET) ");
        am.getAuthToken(account, TWITTER_SECRET, null, fMain, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                fLog.i(TAG, "Callback TWITTER_SECRET: " + TWITTER_SECRET);
                try {
                    Bundle b = future.getResult();
                    fLog.i(TAG, "Got AUTHTOKEN SECRET");
                    OAUTH_SECRET = b.getString(AccountManager.KEY_AUTHTOKEN);
                    if (OAUTH_TOKEN != null) {
                        fLog.i(TAG, "Prepare to Tweet with Token and Secret");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fLog.e(TAG, "EXCEPTION@AUTHTOKEN");
                }
            }
        }, null);
    }

    private void askTwitterLoginViaAccountManager(Account[] accounts, String scope, String modifiedScope) {
        AccountManager am = AccountManager.get(fMain);
        AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                notifyTwitterAccountLogin(future, false, scope, modifiedScope);
            }
        };
        fLog.i(TAG, "Calling getAuthTokenByFeatures(" + ACCT_TYPE_TWITTER + ",com.twitter.android.oauth.token, ...)");
        // AccountManager picks a Twitter account by type and returns the token type TWITTER_TOKEN
        // to notifyTwitterAccountLogin.
        am.getAuthTokenByFeatures(ACCT_TYPE_TWITTER, TWITTER_TOKEN, null, fMain, null, null, loginCallback, null);

    }

    private void notifyTwitterAccountLogin(AccountManagerFuture<Bundle> future, boolean isRenew, String scope, String modifiedScope) {
        JSONObject msg = new JSONObject();
        // The event is sent on every path. A failure adds a "message" naming the exception kind,
        // and success adds auth and userEmail.
        Json.put(msg, "type", "twitter.login." + scope);
        fLog.i(TAG, "notifyTwitterAccountLogin()");
        Bundle b = null;
        // A null future or any of the three caught exceptions leaves the bundle null. The event
        // then goes out with only its type and any message.
        if (future != null) {
            try {
                b = future.getResult();
            } catch (OperationCanceledException e) {
                Json.put(msg, "message", "Operation Cancelled");
            } catch (AuthenticatorException e) {
                Json.put(msg, "message", "Authenticator Exception");
            } catch (IOException e) {
                Json.put(msg, "message", "I/O Network");
            }
        }

        if (b == null) {
            fLog.i("twitter-session-[no-bundle]: ", msg);
            WM.getMain().onappevent(msg);
            return;
        }
        Object oToken = b.get(AccountManager.KEY_AUTHTOKEN);
        Object oEmail = b.get(AccountManager.KEY_ACCOUNT_NAME);
        // Auth fields are added only when the bundle holds both the token and the account name.
        if (oToken != null && oEmail != null) {
            Json.put(msg, "auth", oToken);
            Json.put(msg, "userEmail", oEmail);
            fLog.i("twitter-session-[good]");
            WM.getMain().onappevent(msg);
        } else {
            fLog.i("twitter-session-[no auth]: ", msg);
            WM.getMain().onappevent(msg);
        }
    }

    private void prepareTwitterSessionData(final Token token, final String scope) {
        Twitter tw = Streets.getInstance().getTwitter();
        tw.askVerifyCredentials(new Task<JSONObject>() {
            @Override
            public void finished(Reply<JSONObject> reply) {
                // Status 0 sends the session data and a negative status shows a warning. A
                // positive status is dropped without any message.
                if (reply.getStatus() == 0) {
                    sendTwitterSessionData(token, reply.getData(), scope);
                } else if (reply.getStatus() < 0) {
                    Sign.showWarning("Twitter status not available.");
                }
            }
        });
    }

    private void sendTwitterSessionData(Token token, JSONObject liveData, String scope) {
        JSONObject msg = new JSONObject();
        Json.put(msg, "type", "twitter.login." + scope);
        // Each field is added only when non-null. For example, a token with no secret gives an
        // event without "secret".
        String tokenValue = token.getToken();
        if (tokenValue != null)
            Json.put(msg, "auth", tokenValue);
        String tokenSecret = token.getSecret();
        if (tokenSecret != null)
            Json.put(msg, "secret", tokenSecret);
        // screen_name and id come from the credential check reply, while the token and secret come
        // from the stored Token.
        String screenName = Json.get(liveData, "screen_name");
        if (screenName != null)
            Json.put(msg, "screenName", screenName);
        String tid = Json.get(liveData, "id");
        if (tid != null)
            Json.put(msg, "twitterId", tid);
        WM.getMain().onappevent(msg);
    }

    @Execution(thread = "background")
    public void askTwitterLogout(Object[] args) {
        String userId = fPrefs.getTwitterUser();
        if (userId != null) {
            // edit() and commit() bracket the two writes so the token and the user are cleared
            // together.
            fPrefs.edit();
            fPrefs.setTwitterAccessToken(null, userId); // clear out token
            fPrefs.setTwitterUser(null);
            fPrefs.commit();
        }
    }

    @Execution(thread = "background")
    public void askFacebookLogin(Object[] args) {
        fLog.i(">>>> FbLogin.logInWithReadPermissions");
        // Only the email read permission is requested. The outcome is reported through the
        // callback registered in setSelf, not from this method.
        LoginManager.getInstance().logInWithReadPermissions(fMain, Arrays.asList("email"));
    }

    public void clearSession(Object[] args) {
        fPrefs.clearSession();
        CookieManager mgr = CookieManager.getInstance();
        // All WebView cookies are removed along with the stored session and the Streets session.
        mgr.removeAllCookie();
        Streets.getInstance().clearSession();
    }

    public void setSession(Object[] args) {
        JSONObject session = argAt(args, 0, null);
        if (session == null) {
            fPrefs.clearSession();
        } else {
            String feedlyId = Json.get(session, "feedlyId");
            String feedlyRefreshToken = Json.get(session, "feedlyRefreshToken");
            String feedlyAccessToken = Json.get(session, "feedlyToken");
            // optLong returns 0 when the expiration time is missing.
            long feedlyExpirationTime = session.optLong("feedlyExpirationTime");
            String feedlyProvider = Json.get(session, "feedlyProvider");
            // A session without an id or a refresh token is treated like no session and clears the
            // stored one. The access token and provider may still be null when it is kept.
            if (feedlyId == null || feedlyRefreshToken == null) {
                fPrefs.clearSession();
            } else {
                SessionInfo sessionInfo = new SessionInfo(feedlyId, feedlyRefreshToken, feedlyAccessToken, feedlyExpirationTime, feedlyProvider);
                fPrefs.setSession(sessionInfo);
            }
        }
    }

    public void createShortcut(Object[] args) {
        ShortcutCreator shortcutCreator = new ShortcutCreator();
        JSONObject metaInfo = (JSONObject) args[0];
        // AsyncTask runs doInBackground away from the calling thread, so resource decoding and the
        // broadcast do not block it.
        shortcutCreator.execute(metaInfo);
    }

    /**
     * Builds a launcher shortcut that reopens Main at a given URL. It is sent as an
     * INSTALL_SHORTCUT broadcast, aimed directly at the stock launcher when that launcher has a
     * receiver.
     */
    private class ShortcutCreator extends AsyncTask<JSONObject, Void, Void> {
        private Bitmap buildIcon(int drawableId, String faviconUrl) {
            DisplayMetrics metrics = new DisplayMetrics();
            fMain.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            fLog.i(String.format("low %d, medium %d, high %d, current %d", DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, metrics.densityDpi));
            Bitmap baseBitmap = BitmapFactory.decodeResource(fMain.getResources(), drawableId);
            fLog.i("icon size ", baseBitmap.getWidth(), "x", baseBitmap.getHeight());
            int iconWidth = 0;
            // The icon edge is chosen from the screen density. For example, a 160 dpi
            // medium-density screen gives 48x48 and a high-density screen gives 72x72.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    iconWidth = 36;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    iconWidth = 48;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    iconWidth = 72;
                    break;
            }
            // For a density other than the three listed, the width stays 0. createScaledBitmap
            // rejects a zero size with an exception, which sends the caller to its resource-icon
            // fallback.
            baseBitmap = Bitmap.createScaledBitmap(baseBitmap, iconWidth, iconWidth, true);
            fLog.i("scaled icon size ", baseBitmap.getWidth(), "x", baseBitmap.getHeight());
            return baseBitmap;
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            String pageUrl = Json.get(params[0], "url");
            String pageTitle = Json.get(params[0], "label");
            String iconName = Json.get(params[0], "icon");
            String faviconUrl = Json.get(params[0], "faviconUrl");
            fLog.i(String.format("shortcut creation %s %s %s %s", pageUrl, pageTitle, iconName, faviconUrl));
            Intent addIntent = new Intent();
            // The landing intent carries the start URL and marks its source as "shortcut" so Main
            // can tell how it was opened.
            Intent landingIntent = new Intent("com.welvavia.feedly.SHOW");
            landingIntent.setComponent(new ComponentName("com.welvavia.feedly", Main.class.getName()));
            landingIntent.putExtra("com.welvavia.feedly.feedly_start", pageUrl);
            landingIntent.putExtra("com.welvavia.feedly.source", "shortcut");
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, landingIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, pageTitle);
            // The drawable is looked up by the name in "icon". getIdentifier returns 0 when no
            // drawable has that name.
            int shortcutIconResource = fMain.getResources().getIdentifier(iconName, "drawable", fMain.getPackageName());
            try {
                // Any exception while building the scaled bitmap falls back to passing the
                // resource itself as the icon.
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, buildIcon(shortcutIconResource, faviconUrl));
            } catch (Exception e) {
                // fall back to the plain icon resource
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(fMain, shortcutIconResource));
            }

            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            String targetPackage = "com.android.launcher";
            // Of the receivers for this action, the first one in com.android.launcher is set as
            // the explicit component. If none matches, the broadcast stays implicit and any
            // receiver may take it.
            List<ResolveInfo> receivers = fMain.getPackageManager().queryBroadcastReceivers(addIntent, 0);
            fLog.i("number of receivers = ",receivers.size());
            for (ResolveInfo info : receivers) {
                if (info.activityInfo.packageName.equals(targetPackage)) {
                    ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    addIntent.setComponent(name);
                    fLog.i("targeting "+name); 
                    break;
                } else {
                    fLog.i("skipping ",new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                } 
            }

           fMain.sendBroadcast(addIntent);
            return null;
        }
    }

    private void notifyGoogleAccountLogin(AccountManagerFuture<Bundle> future, boolean isRenew) {
        JSONObject msg = new JSONObject();
        // askRenewLogin passes true to give "login.renew" and askLogin passes false to give
        // "login".
        Json.put(msg, "type", isRenew ? "login.renew" : "login");
        Bundle b = null;
        if (future != null) {
            try {
                b = future.getResult();
            } catch (OperationCanceledException e) {
                Json.put(msg, "message", "Operation Cancelled");
            } catch (AuthenticatorException e) {
                Json.put(msg, "message", "Authenticator Exception");
            } catch (IOException e) {
                Json.put(msg, "message", "I/O Network");
            }
        }

        // Every outcome goes to the root controller. A missing bundle sends only the type and any
        // failure message, and auth and userEmail are added only when both are present.
        if (b == null) {
            fLog.i("session-[no-bundle]: ", msg);
            fMain.getRootController().onappevent(msg);
            return;
        }
        Object oToken = b.get(AccountManager.KEY_AUTHTOKEN);
        Object oEmail = b.get(AccountManager.KEY_ACCOUNT_NAME);
        if (oToken != null && oEmail != null) {
            Json.put(msg, "auth", oToken);
            Json.put(msg, "userEmail", oEmail);
            fLog.i("session-[good]");
            fMain.getRootController().onappevent(msg);
        } else {
            fLog.i("session-[no auth]: ", msg);
            fMain.getRootController().onappevent(msg);
        }
    }
}
