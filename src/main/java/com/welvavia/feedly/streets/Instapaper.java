/*
 * Checks the Instapaper credentials held in the preferences against the remote authenticate
 * endpoint. When the shared Service logic reports a change to the user or password keys,
 * validatePreferenceChange either treats two empty values as a logout, or queues doCheckAuth on a
 * worker through askCheckAuth. It then shows a sign on success, or a dialog offering the
 * preferences screen on failure. doCheckAuth fills the Reply with the HTTP status as data and a
 * status of 0, 1 or 2 for the callback.
 */
package com.welvavia.feedly.streets;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.R;
import com.welvavia.feedly.Sign;
import com.welvavia.feedlyremotelib.HttpException;
import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.RemoteRequest;

import java.io.IOException;
import java.net.URLEncoder;

public class Instapaper extends Service {

  private final static String INSTAPAPER_USER_KEY = "feedly_instapaper_user";
  private final static String INSTAPAPER_PASS_KEY = "feedly_instapaper_password";

  /**
   * Only changes to these two keys raise the modification count that triggers validation.
   */
  static String[] PREF_KEYS = new String[] { INSTAPAPER_USER_KEY,
      INSTAPAPER_PASS_KEY };

  @Override
  protected void validatePreferenceChange() {
    FeedlyPreferences prefs = getPrefs();
    String password = prefs.getInstapaperPassword();
    String username = prefs.getInstapaperUser();
    // Both fields empty counts as logging out, so no request is sent.
    if ("".equals(password) && "".equals(username)) {
      preferenceChangeClear();
      Sign.showSign(msg(R.string.message_service_logged_out, getServiceName()));
      return;
    }
    askCheckAuth(new Task<Integer>() {
      @Override
      public void finished(Reply<Integer> reply) {
        LOG.i("instapaper auth check =", reply.getStatusText());
        // A failed check leaves the modification count above zero, so the next
        // preferencesMayHaveChanged call validates again.
        if (reply.getStatus() != 0) {
          String text = msg(com.welvavia.feedly.R.string.message_instapaper_error,
              reply.getStatusText());
          alertFix(text);
        } else {
          Sign.showSign(msg(com.welvavia.feedly.R.string.message_service_logged_in,
              getServiceName()));
          preferenceChangeClear();
        }
      }
    });
  }
  
  @Override
  protected String getServiceName() {
    return "Instapaper";
  }

  @Override
  protected String[] myPreferenceKeys() {
    return PREF_KEYS;
  }

  protected void askCheckAuth(Task<Integer> fTask, Object... in) {
    Reply<Integer> response = new Reply<Integer>(in);
    // The task keeps this Reply so that its finished event, which passes get(), sees what
    // doCheckAuth wrote.
    fTask.set(response);
    queue(new AsyncRequest<Integer>(fTask, this, "doCheckAuth", response));
  }

  public final void doCheckAuth(Reply<Integer> response) throws Exception {
    FeedlyPreferences prefs = getPrefs();
    StringBuilder sb = new StringBuilder();
    sb.append("https://www.instapaper.com/api/authenticate");
    sb.append("?username=").append(URLEncoder.encode(prefs.getInstapaperUser()));
    sb.append("&password=").append(URLEncoder.encode(prefs.getInstapaperPassword()));
    
    RemoteRequest rr = Streets.getInstance().newHttpRequest();
    rr.setUrl(Streets.local(sb.toString()));
    int status;
    // A completed request counts as 200 and an HttpException supplies its own code, while an
    // IOException marks the reply -1 with the error text and is rethrown.
    try {
      HttpUtil.doRequest(rr);
      status = 200;
    } catch (IOException e) {
      response.setStatus(-1);
      response.setStatusText(e.getLocalizedMessage());
      throw e;
    } catch (HttpException e) {
      status = e.getStatusCode();
    }

    // setData also sets the status to 0 for non-null data, so the statuses below must come after
    // it to take effect.
    response.setData(status);

    // For example, a 403 response yields data 403, status 1 and the credentials message.
    if (status == 200) {
      response.setStatus(0);
      response.setStatusText(msg(R.string.message_service_logged_in,
          getServiceName()));
    } else if (status == 401 || status == 403) {
      response.setStatusText(msg(R.string.message_service_credentials,
          getServiceName()));
      response.setStatus(1);
    } else {
      response.setStatus(2);
      response.setStatusText(msg(R.string.message_service_error,
          getServiceName()));
    }
  }
}
