package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_nanohttp;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import welvavia.miro.TemplateRegistry;

/** The background services, the local server's app handlers, storage and search. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

  Application app;
  SyncService sync;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    sync = Robolectric.buildService(SyncService.class).create().get();
    // Robolectric binds nothing by itself; these binders are what Main's start receives.
    CoreBase.bindServices(sync, Robolectric.buildService(AudioService.class).create().get());
  }

  Main startMain() {
    ActivityController<Main> c = Robolectric.buildActivity(Main.class).create();
    c.get().fSystemWindowInsetResolved = true;
    c.start().resume().visible();
    // 300 ms is the same idle CoreBase.launch uses for Main's start.
    shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    return c.get();
  }

  @Test
  public void mainBindsTheBackgroundServicesAndParksItsController() {
    ActivityController<Main> first = Robolectric.buildActivity(Main.class).create();
    first.get().fSystemWindowInsetResolved = true;
    first.start().resume().visible();
    shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    // Streets holds the services Main bound: the SyncService is exactly the instance from setUp.
    assertSame(sync, Streets.getInstance().getSyncService());
    assertNotNull(Streets.getInstance().getAudioService());
    MainController root = first.get().getRootController();
    assertNotNull(root);
    first.pause().stop().destroy();
    // Destroying Main hands its root controller to the SyncService, and the next Main built takes
    // it back.
    assertSame(root, sync.getParked());
    // the next Main takes the parked controller back
    assertSame(root, startMain().getRootController());
  }

  @Test
  public void shortLinksFallBackToTheLongUrl() {
    startMain();
    // With no short link available, the long URL comes back unchanged.
    assertEquals("http://news.example/long", new ArticleController().getShortURL("http://news.example/long"));
  }

  @Test
  public void sharedStorageAndSearchSuggestions() throws Exception {
    SharedStorage storage = new SharedStorage(app);
    storage.open();
    // Three subscriptions; "c++" appears in feed/1's title and in feed/2's htmlUrl only.
    storage.store(SharedStorage.KEY_SUBSCRIPTIONS, new JSONArray(
        "[{id:'feed/1',title:'C++ Weekly',htmlUrl:'http://cpp.example'},"
        + "{id:'feed/2',title:'Gardening',htmlUrl:'http://garden.example/c++',favorite:true},"
        + "{id:'feed/3',title:'Cooking',htmlUrl:'http://food.example'}]").toString());
    storage.store("count", 3);
    // A plain integer round trips through store and load as an Integer.
    assertEquals(Integer.valueOf(3), storage.load("count", Integer.class));
    SearchProvider provider = Robolectric.setupContentProvider(SearchProvider.class, "com.welvavia.feedly.search");
    // The query c%2B%2B decodes to "c++" and matches feed/1 by title and feed/2 by URL, giving 2
    // rows in stored order.
    Cursor c = provider.query(Uri.parse("content://com.welvavia.feedly.search/"
        + SearchManager.SUGGEST_URI_PATH_QUERY + "/c%2B%2B"), null, null, null, null);
    assertEquals(2, c.getCount());
    c.moveToFirst();
    assertEquals("C++ Weekly", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    c.moveToNext();
    assertEquals("feed/2", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
    // the user's query is matched as plain text, not as a pattern
    c.close();
    // %28 decodes to a lone "(", which no subscription contains, so no rows come back.
    c = provider.query(Uri.parse("content://com.welvavia.feedly.search/"
        + SearchManager.SUGGEST_URI_PATH_QUERY + "/%28"), null, null, null, null);
    assertEquals(0, c.getCount());
    c.close();
    storage.close();
  }

  @Test
  public void localServerBindsTheLoopbackAddressUnlessSet() throws Exception {
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // hold the port, so the server only reports the address it tries
    ServerSocket guard = holdPort();
    java.io.PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.err is captured to read the server's log line, and is restored in finally even if the
    // start throws.
    System.setErr(new java.io.PrintStream(log, true));
    try {
      // Threads alive before the start; any new one (the server's) is joined for up to 5 s each so
      // its log output is complete.
      Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
      Robolectric.buildService(SyncService.class).create().startCommand(0, 1).destroy();
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (!before.contains(t)) {
          t.join(5000);
        }
      }
    } finally {
      System.setErr(err);
      if (guard != null) {
        guard.close();
      }
    }
    assertTrue(log.toString(), log.toString().contains(" on 127.0.0.1:" + Server.PORT));
  }

  /** Binds the server's port on 127.0.0.1; null where another test's server already holds it. */
  static ServerSocket holdPort() {
    try {
      // Backlog 1; an IOException means the port is already taken, and the caller then has nothing
      // to close.
      return new ServerSocket(Server.PORT, 1, InetAddress.getByName("127.0.0.1"));
    } catch (IOException taken) {
      return null;
    }
  }

  /** Answers the request with the handler that the server would pick: the longest matching root. */
  static String get(Server server, String path, String... query) throws IOException {
    // Longest root wins: with roots "/" and "/assets/", the path "/assets/x" picks "/assets/" (8
    // characters against 1).
    Handler best = null;
    for (Handler h : server.getHandlers()) {
      if (path.startsWith(h.getRoot()) && (best == null || h.getRoot().length() > best.getRoot().length())) {
        best = h;
      }
    }
    Map<String, String> q = new HashMap<String, String>();
    // Query arguments come as key, value pairs, so callers pass an even count.
    for (int i = 0; i < query.length; i += 2) {
      q.put(query[i], query[i + 1]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An HTTP/1.0 GET with no headers and an empty body; the raw response, status line included,
    // is returned as UTF-8 text.
    best.handle(new String[] { "GET", path, "HTTP/1.0" }, q, new HashMap<String, String>(),
        new ByteArrayInputStream(new byte[0]), out);
    return out.toString("UTF-8");
  }

  @Test
  public void localServerRootsStartOnce() throws Exception {
    // Here the host is set explicitly, and it is cleared after the start so it does not carry over
    // to the rest of the run.
    System.setProperty("feedly.nanohttp.host", "127.0.0.1");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // other tests of this run serve on 127.0.0.1:8011: hold the port while this server tries it
    ServerSocket guard = holdPort();
    Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    ServiceController<SyncService> c = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    final Server server = c.get().fServer;
    c.startCommand(0, 2);
    // A second start command keeps the same Server, so the server is created only once per
    // service.
    assertSame(server, c.get().fServer);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t)) {
        t.join(5000);
      }
    }
    if (guard != null) {
      guard.close();
    }
    System.clearProperty("feedly.nanohttp.host");

    // With the templates registered, /miro/echo renders its demo page, and an unknown template
    // name gives the missing-template error.
    templates_nanohttp.register(TemplateRegistry.INSTANCE);
    assertTrue(get(server, "/").contains("href=\"/assets/\""));
    assertTrue(get(server, "/echo/x", "a", "1").contains("a=1"));
    assertTrue(get(server, "/external/").startsWith("HTTP/1.0 200"));
    assertTrue(get(server, "/miro/echo", "q", "1").contains("Hello World"));
    assertTrue(get(server, "/miro/nothing").contains("Error: missing template."));
    assertTrue(get(server, "/assets/json/VisualExcludes.json").contains("doubleclick.net"));
    assertTrue(get(server, "/assets/none.txt").startsWith("HTTP/1.0 404"));
    // the demo page's images are there
    java.util.regex.Matcher img = java.util.regex.Pattern.compile("src=\"(/assets/[^\"]+)").matcher(get(server, "/miro/echo"));
    // Each /assets/ image the demo page refers to must be served with 200.
    while (img.find()) {
      assertTrue(img.group(1), get(server, img.group(1)).startsWith("HTTP/1.0 200"));
    }

    // the server's thread waits for the page's answer, which comes on the UI thread
    final WebView web = new WebView(app);
    Controller window = new Controller();
    window.setGivenName("w");
    window.fBridge = new TwoWayBridge(window, web);
    WM.setByName(window);
    final String[] answer = new String[1];
    // The request runs on its own thread because it blocks until the script's value arrives, and
    // that value is delivered here on the test's thread.
    Thread request = new Thread() {
      public void run() {
        try {
          answer[0] = get(server, "/debug/w", "js", "20+22");
        } catch (IOException e) {
          answer[0] = e.toString();
        }
      }
    };
    request.start();
    // Polls until the handler has passed the script to evaluateJavascript; answering "42" releases
    // the blocked request.
    CommandsBase.await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
    assertEquals("20+22", shadowOf(web).getLastEvaluatedJavascript());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
    request.join(5000);
    // The response ends with the value the page returned.
    assertTrue(answer[0], answer[0].endsWith("\n42\n"));
    // An unknown window name is reported in the body, and a request without js gets 400.
    assertTrue(get(server, "/debug/none", "js", "1").contains("no window none"));
    assertTrue(get(server, "/debug/w").startsWith("HTTP/1.0 400"));
    // Removes window "w" from WM, as CoreBase.tearDown does after the activity tests.
    WM.destroy();
  }
}
