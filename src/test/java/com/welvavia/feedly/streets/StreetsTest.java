/*
 * Tests the streets services against a local ServicesServer. Its URL is published through the
 * feedly.services.base system property before services are bound and Main is built, so setUp's
 * order matters. Services answer through Task or INotify callbacks. Pool threads post their
 * replies to the main looper, so await sleeps and idles that looper until a condition holds.
 * tearDown clears the property and stops the server, including when a test changed the property.
 */
package com.welvavia.feedly.streets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.welvavia.feedly.CoreBase;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.R;
import com.welvavia.feedly.TwitterAuth;
import com.welvavia.feedly.model.HtmlFormatter;
import com.welvavia.feedly.model.JsonEntry;
import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import local.services.ServicesServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.scribe.model.Token;

/** The streets services, run from Main with the outside services replaced by ServicesServer. */
@RunWith(RobolectricTestRunner.class)
public class StreetsTest {

  ServicesServer outside;
  Main main;
  Streets streets;
  FeedlyPreferences prefs = FeedlyPreferences.INSTANCE;

  @Before
  public void setUp() throws Exception {
    // The server's base() gives the URL the property is set to below, and the services reach it
    // through that property.
    outside = new ServicesServer(0);
    // alice/secret is the only account, used by the Instapaper and Twitter checks.
    outside.addAccount("alice", "secret");
    System.setProperty("feedly.services.base", outside.base());
    CoreBase.bindServices();
    main = Robolectric.buildActivity(Main.class).setup().get();
    streets = Streets.getInstance();
    streets.init();
  }

  @After
  public void tearDown() {
    System.clearProperty("feedly.services.base");
    outside.stop();
  }

  /** Idles the main looper until the condition holds; pool threads post their replies to it. */
  static void await(Callable<Boolean> done) throws Exception {
    // At most 250 rounds of 20 ms, about 5 s. The condition is checked once more after the loop,
    // so one that turned true in the last round still passes.
    for (int i = 0; i < 250 && !done.call(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.call());
  }

  /** Collects replies and the thread that finished them. */
  static class Replies<T> extends Task<T> {
    final List<Reply<T>> got = new ArrayList<Reply<T>>();
    boolean started;
    boolean onMain = true;

    @Override
    public void started() {
      started = true;
    }

    @Override
    public void finished(Reply<T> r) {
      onMain &= Looper.myLooper() == Looper.getMainLooper();
      got.add(r);
    }

    /**
     * Waits for the first reply, checks the main-thread rule and returns only that first reply.
     */
    Reply<T> await() throws Exception {
      StreetsTest.await(new Callable<Boolean>() {
        public Boolean call() {
          return !got.isEmpty();
        }
      });
      assertTrue("finished on the main thread", onMain);
      return got.get(0);
    }
  }

  /**
   * AsyncRequest calls these methods by name. doWork records the worker thread's name. doFail sets
   * a status text and then throws, to show partial state survives a failure.
   */
  static class Probe extends Service {
    public void doWork(Reply<String> r) {
      r.setData(Thread.currentThread().getName());
    }

    public void doFail(Reply<String> r) throws Exception {
      r.setStatusText("half done");
      throw new IllegalStateException("broken");
    }
  }

  @Test
  public void serviceFanOutAndThePreferencesScreenReturning() {
    // After init every service is available.
    for (Service s : streets.mServices) {
      assertTrue(s.isAvailable());
    }
    Instapaper instapaper = streets.getInstapaper();
    // Storing empty credentials leaves a change pending for Instapaper to check.
    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putString("feedly_instapaper_user", "").putString("feedly_instapaper_password", "").commit();
    assertTrue(instapaper.hasChangedPreference());
    instapaper.actionOpenPreferences();
    ShadowActivity.IntentForResult prefsScreen = shadowOf(main).getNextStartedActivityForResult();
    // The preferences screen is started for result with request code 1, and its result is
    // delivered back through the activity.
    assertEquals(1, prefsScreen.requestCode);
    shadowOf(main).receiveResult(prefsScreen.intent, Activity.RESULT_OK, null);
    // request code 1 revalidates: empty credentials are a logout, so nothing is left to check
    assertFalse(instapaper.hasChangedPreference());
    // a cleared preferences file reports a null key
    instapaper.onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(main), null);
    // Uninitializing makes the services unavailable.
    streets.uninit();
    assertFalse(instapaper.isAvailable());
  }

  @Test
  public void taskerLanes() throws Exception {
    final String[] names = new String[2];
    final boolean[] daemon = new boolean[1];
    // The default lane runs on daemon threads named "streets#…", and the named lane's threads are
    // named after it.
    Tasker.getInstance().execute(new Runnable() {
      public void run() {
        names[0] = Thread.currentThread().getName();
        daemon[0] = Thread.currentThread().isDaemon();
      }
    });
    Tasker.getInstance("background", 1).execute(new Runnable() {
      public void run() {
        names[1] = Thread.currentThread().getName();
      }
    });
    await(new Callable<Boolean>() {
      public Boolean call() {
        return names[0] != null && names[1] != null;
      }
    });
    assertTrue(names[0], names[0].startsWith("streets#"));
    assertTrue(daemon[0]);
    assertTrue(names[1], names[1].startsWith("background#"));
    // A lane name always returns the same Tasker, whatever size is passed later.
    assertSame(Tasker.getInstance("background", 5), Tasker.getInstance("background", 1));
    assertEquals(3, Tasker.getInstance().pool().getCorePoolSize());
  }

  @Test
  public void asyncRequestRunsOnThePoolAndAnswersOnTheUiThread() throws Exception {
    Probe probe = new Probe();
    probe.setContext(main);
    Replies<String> ok = new Replies<String>();
    Reply<String> r = new Reply<String>();
    ok.set(r);
    // The method is named by string and runs on the pool. Success gives status 0 after started()
    // was called.
    probe.queue(new AsyncRequest<String>(ok, probe, "doWork", r));
    assertEquals(0, ok.await().getStatus());
    assertTrue(ok.started);
    assertTrue(r.getData(), r.getData().startsWith("streets#"));

    Replies<String> failed = new Replies<String>();
    Reply<String> f = new Reply<String>();
    probe.queue(new AsyncRequest<String>(failed, probe, "doFail", f));
    // A throwing method gives status -1, keeps the status text set before the throw and records
    // the throwable.
    assertEquals(-1, failed.await().getStatus());
    assertEquals("half done", f.getStatusText());
    assertEquals("broken", f.getThrowable().getMessage());
  }

  @Test
  public void instapaperCredentialCheck() throws Exception {
    Instapaper instapaper = streets.getInstapaper();
    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putString("feedly_instapaper_user", "alice").putString("feedly_instapaper_password", "secret").commit();
    Replies<Integer> good = new Replies<Integer>();
    // alice/secret matches the server's account, so the check succeeds with 0.
    instapaper.askCheckAuth(good);
    assertEquals(0, good.await().getStatus());

    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putString("feedly_instapaper_password", "wrong").commit();
    // A wrong password after the change makes the recheck fail and shows an alert naming
    // Instapaper.
    instapaper.preferencesMayHaveChanged();
    await(new Callable<Boolean>() {
      public Boolean call() {
        return ShadowAlertDialog.getLatestAlertDialog() != null;
      }
    });
    String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(text, text.contains(main.getString(R.string.message_service_credentials, "Instapaper")));

    // The base is switched to a port with no server after init, and the next check fails with -1.
    System.setProperty("feedly.services.base", "http://127.0.0.1:1");
    Replies<Integer> down = new Replies<Integer>();
    instapaper.askCheckAuth(down);
    assertEquals(-1, down.await().getStatus());
  }

  @Test
  public void twitterSignIn() throws Exception {
    Twitter twitter = streets.getTwitter();
    Replies<String> authorize = new Replies<String>();
    twitter.askGetAuthorizationURL(authorize);
    String url = authorize.await().getData();
    // The authorize URL points at the local server and carries the request token.
    assertTrue(url, url.startsWith(outside.base() + "/oauth/authorize?oauth_token="));

    // the user signs in on the authorize page, which sends the browser to the callback
    HttpURLConnection page = (HttpURLConnection) new URL(url + "&username=alice&password=secret")
        .openConnection();
    page.setInstanceFollowRedirects(false);
    String callback = page.getHeaderField("Location");
    assertTrue(callback, callback.startsWith(Twitter.CALLBACK + "?oauth_token="));

    TwitterAuth auth = Robolectric.buildActivity(TwitterAuth.class,
        new Intent(main, TwitterAuth.class).putExtra("url", url)).setup().get();
    WebView web = (WebView) auth.findViewById(R.id.authWebView);
    // The auth screen's WebView client intercepts the callback, exchanges the token and finishes
    // the activity.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
    final TwitterAuth a = auth;
    await(new Callable<Boolean>() {
      public Boolean call() {
        return a.isFinishing();
      }
    });
    // The activity ends with result code 25, and the server's user id "1000" is stored with its
    // access token.
    assertEquals(25, shadowOf(auth).getResultCode());
    String user = prefs.getTwitterUser();
    assertEquals("1000", user);
    Token token = prefs.getTwitterAccessToken(user);
    assertNotNull(token);

    Replies<JSONObject> verified = new Replies<JSONObject>();
    // The stored token verifies against the server and returns alice's profile.
    twitter.askVerifyCredentials(verified);
    JSONObject me = verified.await().getData();
    assertEquals("alice", me.getString("screen_name"));
    assertEquals("1000", me.getString("id"));

    // a new reader account drops the token stored under the Twitter user
    streets.onUserIdentified("one@example.com");
    // After a switch between two reader accounts, the token stored under the Twitter user is gone.
    streets.onUserIdentified("two@example.com");
    assertNull(prefs.getTwitterAccessToken(user));
  }

  @Test
  public void googleSignInAndLogout() {
    final List<Reply<GoogleSignInAccount>> got = new ArrayList<Reply<GoogleSignInAccount>>();
    INotify<GoogleSignInAccount> n = new INotify<GoogleSignInAccount>() {
      public void notify(Reply<GoogleSignInAccount> reply) {
        got.add(reply);
      }
    };
    GoogleLogin login = streets.getGooglePlus();
    // Sets the account the next sign-in returns.
    GoogleSignIn.setResult(new GoogleSignInAccount("42", "a@example.com", "id-token"));
    login.askConnect(n);
    ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
    // A result with an unrelated request code notifies nobody.
    streets.onActivityResult(2345, Activity.RESULT_OK, null);
    assertTrue(got.isEmpty());
    // The real sign-in result, delivered through the activity, gives status 0 and the account.
    shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
    assertEquals(0, got.get(0).getStatus());
    assertEquals("a@example.com", got.get(0).getData().getEmail());

    login.logout();
    // After logout, connecting starts sign-in again. A cancelled result reports SIGN_IN_CANCELLED
    // with no account.
    login.askConnect(n);
    signIn = shadowOf(main).getNextStartedActivityForResult();
    shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
    assertEquals(GoogleSignIn.SIGN_IN_CANCELLED, got.get(1).getStatus());
    assertNull(got.get(1).getData());
  }

  @Test
  public void mediaStreamResolvedAndTheArticleRewritten() throws Exception {
    // Resolvers are chosen by URL: .mp3 maps to audio, .mp4 (even with a query) to video, an HTML
    // page to none, and youtu.be to youtube.
    assertEquals("audio", streets.findVideoStreamResolver("http://cast.example/ep1.mp3").getName());
    assertEquals("video", streets.findVideoStreamResolver("http://cdn.example/clip.mp4?x=1").getName());
    assertNull(streets.findVideoStreamResolver("http://news.example/story.html"));
    IVideoStreamResolver yt = streets.findVideoStreamResolver("https://youtu.be/dQw4w9WgXcQ");
    assertEquals("youtube", yt.getName());
    // The video id is taken from the v parameter even when it is not the first query parameter.
    assertEquals("dQw4w9WgXcQ", yt.getVideoMeta("https://www.youtube.com/watch?feature=x&v=dQw4w9WgXcQ").getVideoId());

    Replies<VideoMeta> meta = new Replies<VideoMeta>();
    yt.askVideoMeta("dQw4w9WgXcQ", meta);
    VideoMeta m = meta.await().getData();
    assertEquals("youtube", m.getSource());
    // The fetched metadata carries the source and the canonical http watch URL.
    assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", m.getVideoURL());

    // An embed iframe is rewritten into a videoFrame element whose data attributes hold the id and
    // watch URL.
    String html = new HtmlFormatter().reformatArticle(
        "<p><iframe src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\"></iframe></p>");
    assertTrue(html, html.contains("class=\"videoFrame\""));
    assertTrue(html, html.contains("data-video-id=\"dQw4w9WgXcQ\""));
    assertTrue(html, html.contains("data-uri=\"http://www.youtube.com/watch?v=dQw4w9WgXcQ\""));
  }

  @Test
  public void contentFiltersStripSpyImagesAndLinks() throws Exception {
    // The exclude list fills in after init, so the test waits until it is non-empty.
    await(new Callable<Boolean>() {
      public Boolean call() {
        return streets.getVisualExcludes().size() > 0;
      }
    });
    assertTrue(Arrays.asList(streets.getVisualExcludes().items()).contains("doubleclick.net"));
    final HTMLDoc doc = new HTMLParser().parse("<div><img src=\"http://ad.doubleclick.net/p.gif\">"
        + "<img src=\"http://site.example/photo.jpg\"><a href=\"http://x.doubleclick.net/c\">ad</a></div>");
    // An anonymous JsonEntry subclass calls the cleaner from its initializer block.
    new JsonEntry() {
      {
        cleanDocumentFromSpyImagesAndLinks(doc);
      }
    };
    // Only the image from an excluded host is removed, while a link to an excluded host is removed
    // entirely.
    assertEquals(1, doc.getElementsByTag("img").size());
    assertEquals("http://site.example/photo.jpg", doc.getElementsByTag("img").get(0).getAttr("src"));
    assertTrue(doc.getElementsByTag("a").isEmpty());
  }
}
