/*
 * Gives each widget test a fresh stub server, the Robolectric application and its
 * AppWidgetManager. It adds helpers that publish articles, sign in, bind widgets, run the service
 * synchronously and poll until the widget reaches a state. Before each test, static caches of the
 * widget code and of LocalBroadcastManager are reset, and the server's base URL is exported under
 * RemoteRequest.PROP_SERVER. After each test, the property is cleared and the server is stopped.
 */
package com.welvavia.feedly.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedlyremotelib.RemoteRequest;
import com.welvavia.feedlyremotelib.SessionInfo;
import com.welvavia.feedlyremotelib.stub.CloudServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Runs the widget in Robolectric against the replacement cloud server: a signed-in user "u1"
 * subscribed to one feed in category "tech".
 */
public abstract class WidgetTestBase {
	/**
	 * USER and FEED match the subscription made in startServer; tests use them to address the stub
	 * server.
	 */
	static final String USER = "u1", FEED = "feed/http://alpha.example/rss";
	protected CloudServer fServer;
	protected Context fCtx;
	protected AppWidgetManager fMgr;
	protected String fToken;

	@Before
	public void startServer() throws Exception {
		// Clears static fields so that widget data, scroll history, the session observer and the
		// broadcast manager left by an earlier test do not carry over.
		resetStatic(FeedlyWidgetData.class, "fWidgetData");
		resetStatic(LocalBroadcastManager.class, "mInstance");
		resetStatic(FeedlyWidgetProvider.class, "sScrollHistory");
		resetStatic(FeedlyWidgetProvider.class, "sSessionObserver");
		fServer = new CloudServer();
		System.setProperty(RemoteRequest.PROP_SERVER, fServer.getBase());
		fCtx = RuntimeEnvironment.getApplication();
		fMgr = AppWidgetManager.getInstance(fCtx);
		// addUser returns the access token for u1 with refresh token refresh-1; signIn stores the
		// same pair.
		fToken = fServer.addUser(USER, "refresh-1");
		fServer.subscribe(USER, FEED, "Alpha News", "tech");
	}

	@After
	public void stopServer() {
		System.clearProperty(RemoteRequest.PROP_SERVER);
		fServer.stop();
	}

	/**
	 * Clears a static field by reflection. A SparseArray is emptied and a long array is zeroed,
	 * both keeping the same object; any other field is set to null.
	 */
	private static void resetStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		if (f.get(null) instanceof SparseArray) {
			((SparseArray<?>) f.get(null)).clear();
		} else if (f.get(null) instanceof long[]) {
			java.util.Arrays.fill((long[]) f.get(null), 0);
		} else {
			f.set(null, null);
		}
	}

	/** the app stores the session when the user signs in */
	protected void signIn(String accessToken) {
		FeedlyPreferences.setContext(fCtx);
		FeedlyPreferences.INSTANCE.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(fCtx));
		// The session is marked as valid for one hour from now.
		FeedlyPreferences.INSTANCE.setSession(new SessionInfo(USER, "refresh-1", accessToken, System.currentTimeMillis() + 3600000, "test"));
	}

	/** publishes an article; with an image it is served under /img/<id> through visual.edgeCacheUrl */
	protected void publish(String id, String title, long ageMinutes, boolean image) throws Exception {
		// The PNG is seeded with the id's hash, so the picture varies by id. Without an image, the
		// item gets no visual and no enclosure.
		publish(id, title, ageMinutes, image ? new JSONObject().put("edgeCacheUrl", fServer.getBase() + "/img/" + id) : null);
		if (image) {
			fServer.putImage("/img/" + id, png(id.hashCode()));
		}
	}

	protected void publish(String id, String title, long ageMinutes, JSONObject visual) throws Exception {
		// published is epoch millis ageMinutes ago; for example, 10 gives now minus 600000. The
		// alternate link is the article's page on the feed's site.
		JSONObject item = new JSONObject().put("id", id).put("title", title).put("published", System.currentTimeMillis() - ageMinutes * 60000)
				.put("engagement", 3).put("alternate", new JSONArray().put(new JSONObject().put("href", "http://alpha.example/" + id).put("type", "text/html")));
		String picture = "http://alpha.example/" + id + ".png";
		// A visual also gets its url set to <id>.png on the feed's host, plus a matching image/png
		// enclosure; put changes the passed object.
		fServer.publish(FEED, visual == null ? item : item.put("visual", visual.put("url", picture))
				.put("enclosure", new JSONArray().put(new JSONObject().put("href", picture).put("type", "image/png"))));
	}

	/** a real PNG of over 1000 bytes */
	protected static byte[] png(int seed) throws Exception {
		BufferedImage img = new BufferedImage(300, 170, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 170; y++) {
			for (int x = 0; x < 300; x++) {
				// Red rises with x and green with y, while blue takes x*y plus the seed masked to
				// 0 to 63, giving a varied 300 by 170 gradient.
				img.setRGB(x, y, ((x * 255 / 300) << 16) | ((y * 255 / 170) << 8) | ((x * y + seed) & 0x3f));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** binds an id as a launcher does and stores what the configure screen leaves */
	protected int addWidget(int id, Class<?> provider, String category, int interval) {
		shadowOf(fMgr).bindAppWidgetId(id, new ComponentName(fCtx, provider));
		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, id);
		data.setCategory(category);
		data.setRefreshInterval(interval);
		data.setCardType(ECardType.SPLASH);
		data.setState(EWidgetState.ENTRIES_DOWNLOADING);
		FeedlyWidgetData.addConfiguredWidgetId(fCtx, id);
		return id;
	}

	/** a configured widget showing its first article (the newest, with its image) */
	protected int showingArticles(int id) throws Exception {
		signIn(fToken);
		addWidget(id, FeedlyWidgetProvider.class, "user/-/category/tech", 3600000);
		Intent refresh = FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class, fCtx, id, FeedlyWidgetUtils.INTENT_REFRESH);
		// Auto transition true matches the refresh that the configure screen starts.
		runService(refresh.putExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true));
		awaitCard(id, ECardType.ARTICLE);
		return id;
	}

	protected void runService(Intent intent) {
		// Calls onHandleIntent directly on the calling thread rather than through a service queue,
		// so the download work starts at once.
		Robolectric.buildService(FeedlyWidgetService.class).create().get().onHandleIntent(intent);
	}

	/** runs every service intent the widget started so far */
	protected void runStartedServices() {
		// Pops started service intents one at a time until none are left, so a service that starts
		// another service is run too.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			runService(i);
		}
	}

	protected void send(int id, String action) {
		// Broadcasts the provider intent for the id, then idles the main looper so that onReceive
		// has run before the test reads the views.
		fCtx.sendBroadcast(FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fCtx, id, action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void awaitCard(final int id, final ECardType type) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FeedlyWidgetData.getWidgetData(fCtx, id).getCardType() == type;
			}
		});
	}

	/** lets the background tasks and the main looper run until the condition holds (10 s at most) */
	protected void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and idles the main looper each round so posted work gets delivered; on
		// timeout the error includes the server log.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; server log " + fServer.getLog());
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected String text(int id, int viewId) {
		View v = shadowOf(fMgr).getViewFor(id).findViewById(viewId);
		// Returns null when the layout in use has no view with that id.
		return v == null ? null : ((TextView) v).getText().toString();
	}
}
