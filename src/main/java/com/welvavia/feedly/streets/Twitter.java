package com.welvavia.feedly.streets;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to the microblog with OAuth 1.0a (scribe): the authorize URL, the exchange of the
 * request token for an access token, and the check of the stored credentials.
 */
public class Twitter extends Service {

  /** TwitterAuth intercepts this prefix; the page is never loaded. */
  static final String CALLBACK = "http://www.reader.example/oauth/twitter";
  /**
   * Like scribe's endpoints, this is passed through Streets.local on each request.
   */
  static final String VERIFY_CREDENTIALS = "https://api.twitter.com/1.1/account/verify_credentials.json";
  public static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
  public static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

  private OAuthService fOAuth;
  /**
   * volatile because it is written and read by requests on Tasker threads and cleared by
   * clearSession.
   */
  private volatile Token fRequestToken;

  /** scribe's endpoints, pointed at a local replacement when Streets.local says so. */
  static class Api extends TwitterApi {
    @Override
    public String getRequestTokenEndpoint() {
      return Streets.local(super.getRequestTokenEndpoint());
    }

    @Override
    public String getAccessTokenEndpoint() {
      return Streets.local(super.getAccessTokenEndpoint());
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
      return Streets.local(super.getAuthorizationUrl(requestToken));
    }
  }

  /**
   * synchronized so concurrent requests build a single OAuthService. The key and secret are read
   * only at that first build.
   */
  synchronized OAuthService oauth() {
    if (fOAuth == null) {
      fOAuth = new ServiceBuilder().provider(new Api()).apiKey(CONSUMER_KEY)
          .apiSecret(CONSUMER_SECRET).callback(CALLBACK).build();
    }
    return fOAuth;
  }

  @Override
  protected String getServiceName() {
    return "Twitter";
  }

  @Override
  public void clearSession() {
    // A pending authorize callback then fails with status 1.
    fRequestToken = null;
  }

  public void askGetAuthorizationURL(Task<String> task, Object... in) {
    Reply<String> reply = new Reply<String>(in);
    task.set(reply);
    queue(new AsyncRequest<String>(task, this, "doGetAuthorizationURL", reply));
  }

  public void doGetAuthorizationURL(Reply<String> reply) {
    // Each new authorization URL replaces the request token, so only the latest authorize page can
    // be completed.
    fRequestToken = oauth().getRequestToken();
    reply.setData(oauth().getAuthorizationUrl(fRequestToken));
  }

  /**
   * Exchanges the request token that the authorize page sent back, with its verifier, for an
   * access token; stores the user and the token before replying {user_id, screen_name}.
   */
  public void askSwapRequest2AccessToken(String oauthToken, String oauthVerifier,
      Task<JSONObject> task) {
    // doSwapRequest2AccessToken reads index 0 as the token and index 1 as the verifier.
    Reply<JSONObject> reply = new Reply<JSONObject>(oauthToken, oauthVerifier);
    task.set(reply);
    queue(new AsyncRequest<JSONObject>(task, this, "doSwapRequest2AccessToken", reply));
  }

  public void doSwapRequest2AccessToken(Reply<JSONObject> reply) throws Exception {
    Token requestToken = fRequestToken;
    // The callback's token must equal the one issued. Otherwise the reply is status 1 and no
    // network call is made.
    if (requestToken == null || !requestToken.getToken().equals(reply.get(0))) {
      reply.setStatus(1);
      reply.setStatusText("unknown request token");
      return;
    }
    Token access = oauth().getAccessToken(requestToken, new Verifier((String) reply.get(1)));
    // Cleared only after a successful exchange, so the same callback cannot be swapped twice. If
    // getAccessToken throws, the token stays and AsyncRequest records the exception.
    fRequestToken = null;
    Map<String, String> fields = new HashMap<String, String>();
    // The raw response is form-encoded, e.g.
    // "oauth_token=a&oauth_token_secret=b&user_id=12&screen_name=x" gives user_id "12". A pair
    // without '=' maps to "".
    for (String pair : access.getRawResponse().split("&")) {
      String[] kv = pair.split("=", 2);
      fields.put(URLDecoder.decode(kv[0], "UTF-8"),
          kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    String user = fields.get("user_id");
    // The user is stored before the reply, so a verify issued after it finds the token. user is
    // null when the response had no user_id.
    getPrefs().setTwitterUser(user);
    getPrefs().setTwitterAccessToken(access, user);
    JSONObject json = new JSONObject();
    json.put("user_id", user);
    json.put("screen_name", fields.get("screen_name"));
    reply.setData(json);
  }

  /**
   * Reads the signed-in user with the stored access token: status 0 with the user object, 1 when no
   * token is stored or it is refused, 2 on another answer.
   */
  public void askVerifyCredentials(Task<JSONObject> task, Object... in) {
    Reply<JSONObject> reply = new Reply<JSONObject>(in);
    task.set(reply);
    queue(new AsyncRequest<JSONObject>(task, this, "doVerifyCredentials", reply));
  }

  public void doVerifyCredentials(Reply<JSONObject> reply) throws Exception {
    Token token = getPrefs().getTwitterAccessToken(getPrefs().getTwitterUser());
    if (token == null) {
      reply.setStatus(1);
      reply.setStatusText("not signed in");
      return;
    }
    OAuthRequest request = new OAuthRequest(Verb.GET, Streets.local(VERIFY_CREDENTIALS));
    oauth().signRequest(token, request);
    Response response = request.send();
    if (response.getCode() != 200) {
      // 401 counts as refused (status 1). Any other non-200 answer is status 2, with the HTTP
      // message as text.
      reply.setStatus(response.getCode() == 401 ? 1 : 2);
      reply.setStatusText(response.getMessage());
      return;
    }
    JSONObject user = new JSONObject(response.getBody());
    // callers read "id" as a string
    if (user.has("id_str")) {
      // The numeric id can exceed 2^53 and lose digits as a JavaScript number; id_str keeps every
      // digit.
      user.put("id", user.getString("id_str"));
    }
    reply.setData(user);
  }
}
