package local.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside services that the streets services call and that can't be reached here:
 * the read-later service's authenticate endpoint and the microblog's OAuth 1.0a endpoints
 * (request_token, authorize, access_token) and its verify_credentials user lookup. It answers from
 * its own state only: the accounts it was given, and the request tokens, verifiers and access
 * tokens it issued (OAuth signatures are not checked). Start it on 127.0.0.1 and point the app at it
 * with the system property feedly.services.base = base().
 */
public class ServicesServer implements HttpHandler {

  private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  private final HttpServer fServer;
  /** user name -> password; the same accounts sign in to both services. */
  private final Map<String, String> fAccounts = new HashMap<String, String>();
  private final Map<String, Integer> fUserIds = new HashMap<String, Integer>();
  /** request token -> callback; request token -> verifier and user once authorized. */
  private final Map<String, String> fCallbacks = new HashMap<String, String>();
  private final Map<String, String> fVerifiers = new HashMap<String, String>();
  private final Map<String, String> fAuthorized = new HashMap<String, String>();
  /** access token -> user. */
  private final Map<String, String> fAccessTokens = new HashMap<String, String>();

  public ServicesServer(int port) throws IOException {
    fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    fServer.createContext("/", this);
    fServer.start();
  }

  public String base() {
    return "http://127.0.0.1:" + fServer.getAddress().getPort();
  }

  public synchronized void addAccount(String user, String password) {
    fAccounts.put(user, password);
    fUserIds.put(user, 1000 + fUserIds.size());
  }

  public void stop() {
    fServer.stop(0);
  }

  @Override
  public synchronized void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = params(ex.getRequestURI().getRawQuery());
    Map<String, String> oauth = new HashMap<String, String>();
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth != null) {
      Matcher m = OAUTH_PARAM.matcher(auth);
      while (m.find()) {
        oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
      }
    }
    if ("/api/authenticate".equals(path)) {
      answer(ex, signIn(q.get("username"), q.get("password")) ? 200 : 403, "text/plain", "");
    } else if ("/oauth/request_token".equals(path)) {
      String token = issue();
      fCallbacks.put(token, oauth.get("oauth_callback"));
      answer(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + issue()
          + "&oauth_callback_confirmed=true");
    } else if (path.startsWith("/oauth/authorize") || path.startsWith("/oauth/authenticate")) {
      authorize(ex, q);
    } else if ("/oauth/access_token".equals(path)) {
      String token = oauth.get("oauth_token");
      String verifier = oauth.get("oauth_verifier");
      if (token == null || verifier == null || !verifier.equals(fVerifiers.remove(token))) {
        answer(ex, 401, "text/plain", "unknown request token or verifier");
        return;
      }
      String user = fAuthorized.remove(token);
      fCallbacks.remove(token);
      String access = issue();
      fAccessTokens.put(access, user);
      answer(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + issue()
          + "&user_id=" + fUserIds.get(user) + "&screen_name=" + URLEncoder.encode(user, "UTF-8"));
    } else if ("/1.1/account/verify_credentials.json".equals(path)) {
      String user = fAccessTokens.get(oauth.get("oauth_token"));
      if (user == null) {
        answer(ex, 401, "application/json", "{\"errors\":[{\"code\":89}]}");
        return;
      }
      int id = fUserIds.get(user);
      answer(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id
          + "\",\"screen_name\":\"" + user + "\",\"name\":\"" + user + "\"}");
    } else {
      answer(ex, 404, "text/plain", "not found");
    }
  }

  /**
   * The sign-in page of a request token; with the right user name and password it sends the
   * browser to the callback with the token and a verifier.
   */
  private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
    String token = q.get("oauth_token");
    if (token == null || !fCallbacks.containsKey(token)) {
      answer(ex, 400, "text/plain", "unknown request token");
      return;
    }
    String user = q.get("username");
    if (!signIn(user, q.get("password"))) {
      answer(ex, 200, "text/html", "<html><body><form method=\"get\">"
          + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
          + "<input name=\"username\"><input name=\"password\" type=\"password\">"
          + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
      return;
    }
    String verifier = issue();
    fVerifiers.put(token, verifier);
    fAuthorized.put(token, user);
    ex.getResponseHeaders().set("Location", fCallbacks.get(token) + "?oauth_token=" + token
        + "&oauth_verifier=" + verifier);
    answer(ex, 302, "text/plain", "");
  }

  private boolean signIn(String user, String password) {
    return user != null && password != null && password.equals(fAccounts.get(user));
  }

  private static String issue() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static Map<String, String> params(String text) throws IOException {
    Map<String, String> map = new HashMap<String, String>();
    if (text != null) {
      for (String pair : text.split("&")) {
        String[] kv = pair.split("=", 2);
        map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
    return map;
  }

  private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
