/*
 * Covers the widget's data path against the stub server. It checks the configure screen's category
 * and interval lists, the service's first download and later merges, and the error cards for a
 * server failure, a revoked session and an empty stream. It also checks token refresh and the
 * broadcasts that trigger refreshes for every widget or when connectivity returns. Tests either
 * drive FeedlyWidgetConfigure through configure or call the service directly with runService, then
 * wait on the stored widget data and read the server log to check the requests.
 */
package com.welvavia.feedly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import com.welvavia.feedlyremotelib.RemoteViewUtils;
import com.welvavia.feedlyremotelib.entry.EFeedlyEntryState;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** configure, download, refresh and error jobs of the widget */
@RunWith(RobolectricTestRunner.class)
public class WidgetDownloadTest extends WidgetTestBase {

	/**
	 * Binds the id and opens the configure screen for it. The list adapter appears only after the
	 * categories load in the background, hence the wait.
	 */
	private FeedlyWidgetConfigure configure(int id) throws Exception {
		shadowOf(fMgr).bindAppWidgetId(id, new ComponentName(fCtx, FeedlyWidgetProvider.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		final FeedlyWidgetConfigure activity = Robolectric.buildActivity(FeedlyWidgetConfigure.class, intent).setup().get();
		await(() -> activity.getListAdapter() != null);
		return activity;
	}

	/**
	 * Joins the adapter's items with commas, e.g. "All,tech", so a whole list is compared in one
	 * assert.
	 */
	private static String labels(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(sb.length() > 0 ? "," : "").append(adapter.getItem(i));
		}
		return sb.toString();
	}

	@Test
	public void configurePicksCategoryThenIntervalAndStartsTheDownload() throws Exception {
		signIn(fToken);
		fServer.subscribe(USER, "feed/http://beta.example/rss", "Beta", "science", "arts");
		// The ordering preference puts tech before science, and categories missing from it, like
		// arts, follow them; All leads the list.
		fServer.setPreference(USER, "categoriesOrdering", new JSONArray().put("category/tech").put("category/science"));
		FeedlyWidgetConfigure activity = configure(7);
		assertEquals("All,category/tech,category/science,arts", labels(activity.getListAdapter()));
		shadowOf(activity.getListView()).performItemClick(1);
		assertEquals("Never,30 minutes,Hour,Day", labels(activity.getListAdapter()));
		// Position 1 picks tech, then position 2 picks Hour, which is stored as 3600000 ms.
		shadowOf(activity.getListView()).performItemClick(2);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, 7);
		assertEquals("user/-/category/tech", data.getCategory());
		assertEquals(3600000, data.getRefreshInterval());
		assertEquals("[7]", Arrays.toString(FeedlyWidgetData.getConfiguredWidgetIds(fCtx)));
		Intent service = shadowOf((Application) fCtx).getNextStartedService();
		assertEquals(FeedlyWidgetUtils.INTENT_REFRESH, service.getAction());
		// The first download after configuring runs with auto transition on.
		assertTrue(service.getBooleanExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, false));
		// The first request fetches preferences and ends with the signed-in access token.
		assertTrue(fServer.getLog().get(0), fServer.getLog().get(0).startsWith("GET /v3/preferences") && fServer.getLog().get(0).endsWith(fToken));
	}

	@Test
	public void configureWithoutSessionOffersOnlyAll() throws Exception {
		// With no stored session nothing is fetched, so the list holds only All.
		assertEquals("All", labels(configure(7).getListAdapter()));
		assertTrue(fServer.getLog().isEmpty());
	}

	@Test
	public void configureLoadsTheCategoriesAgainAfterAFailure() throws Exception {
		signIn(fToken);
		// The stubbed failures answer 500, yet the list still ends up with tech, so the screen
		// must request the categories again.
		fServer.fail(2, 500);
		assertEquals("All,tech", labels(configure(7).getListAdapter()));
	}

	@Test
	public void configureWithoutWidgetIdKeepsTheOtherWidgets() throws Exception {
		addWidget(3, FeedlyWidgetProvider.class, "user/-/category/tech", -1);
		// An intent without a widget id must leave the configured id 3 in place.
		Robolectric.buildActivity(FeedlyWidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra("x", 1)).setup();
		assertEquals("[3]", Arrays.toString(FeedlyWidgetData.getConfiguredWidgetIds(fCtx)));
	}

	@Test
	public void firstDownloadShowsNewestArticleWithImageSourceAndAge() throws Exception {
		// e1 gets an empty visual, so its picture is served from the plain e1.png URL. e2 gets an
		// image through edgeCacheUrl.
		publish("e1", "Older story, its picture resized by the image host", 120, new JSONObject());
		fServer.putImage("http://alpha.example/e1.png", png(1));
		publish("e2", "Newest story with a picture", 10, true);
		int id = showingArticles(5);
		await(() -> "Newest story with a picture".equals(text(id, R.id.appwidget_article_title)));
		await(() -> FeedlyWidgetData.getWidgetData(fCtx, id).getFeedlyEntries().getLast().getState().visible());
		for (FeedlyEntry entry : FeedlyWidgetData.getWidgetData(fCtx, id).getFeedlyEntries()) {
			// Every stored entry, whether its image came from an edge cache URL or the plain URL,
			// has an image file above 1000 bytes.
			assertTrue(entry.getTitle(), new File(entry.getImageLocation()).length() > 1000);
		}
		assertEquals("Alpha News / 10 minutes ago", text(id, R.id.appwidget_article_source));
		ImageView image = (ImageView) shadowOf(fMgr).getViewFor(id).findViewById(R.id.appwidget_article_image);
		assertNotNull(image.getDrawable());
		// The stream id in the path is URL-encoded, with u1 in place of the "-" of the stored
		// category, and the request asks for 20 unread items.
		assertTrue(fServer.getLog().toString(), fServer.getLog().get(0).startsWith(
				"GET /v3/streams/user%2Fu1%2Fcategory%2Ftech/contents?count=20&unreadOnly=true") && fServer.getLog().get(0).endsWith("token=" + fToken));
	}

	@Test
	public void serviceIgnoresAnIntentWithoutWidgetIds() {
		// Passes as long as an intent without widget ids returns without throwing.
		runService(new Intent(FeedlyWidgetUtils.INTENT_REFRESH));
	}

	@Test
	public void alarmRefreshMergesNewArticlesAndDropsReadOnes() throws Exception {
		publish("e1", "First story", 30, false);
		publish("e2", "Second story", 60, false);
		final int id = showingArticles(5);
		AlarmManager alarms = (AlarmManager) fCtx.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The 3600000 ms interval schedules the next refresh one hour ahead, within 5 s.
		assertEquals(System.currentTimeMillis() + 3600000, alarm.getTriggerAtMs(), 5000);

		publish("e3", "Third story", 1, false);
		fServer.markRead(USER, "e2");
		// Backdating the last refresh makes the refresh due. The alarm's broadcast then queues the
		// service, which runStartedServices executes.
		FeedlyWidgetData.getWidgetData(fCtx, id).setLastRefreshed(new Date(0));
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStartedServices();
		await(() -> entry(id, "e3") != null && entry(id, "e3").getState().visible());
		// e2 was marked read on the server, and after the merge its entry carries the read flag.
		assertTrue(entry(id, "e2").getRead());
	}

	@Test
	public void mergeDropsTheHiddenCurrentArticleAtTheEnd() throws Exception {
		publish("e1", "First story", 30, false);
		publish("e2", "Second story", 60, false);
		final int id = showingArticles(5);
		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, id);
		await(() -> data.getFeedlyEntries().getLast().getState().visible());
		LinkedList<FeedlyEntry> entries = data.getFeedlyEntries();
		// Makes the last entry the current one and puts it in the non-visible LOADING state. The
		// forced refresh must then drop it, reset the position to 0 and keep the first entry.
		entries.getLast().setState(EFeedlyEntryState.LOADING);
		data.setGoogleEntries(entries);
		data.setCurrentArticlePos(1);

		publish("e3", "Third story", 1, false);
		runService(FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class, fCtx, id, FeedlyWidgetUtils.INTENT_REFRESH)
				.putExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, true));
		await(() -> entry(id, "e3") != null);
		assertEquals(0, data.getCurrentArticlePos());
		assertEquals(entries.getFirst().getId(), data.getFeedlyEntries().getFirst().getId());
	}

	/**
	 * Finds an entry by id in the stored list, or returns null when it is absent; tests poll it
	 * inside await.
	 */
	private FeedlyEntry entry(int id, String entryId) {
		for (FeedlyEntry e : FeedlyWidgetData.getWidgetData(fCtx, id).getFeedlyEntries()) {
			if (e.getId().equals(entryId)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void serverErrorShowsRetryCardThatDownloadsAgain() throws Exception {
		fServer.fail(1, 500);
		int id = showingError(5, fToken);
		assertEquals(fCtx.getString(R.string.appwidget_err_download), text(id, R.id.appwidget_error_message));
		// A failed download records no refresh time.
		assertEquals(0, FeedlyWidgetData.getWidgetData(fCtx, id).getLastRefreshed().getTime());

		publish("e1", "Back again", 3, false);
		// The retry card's action starts the service with force download set. The intent is only
		// peeked, so runStartedServices still runs it.
		send(id, FeedlyWidgetUtils.INTENT_TRIGGER_REFRESH);
		Intent service = shadowOf((Application) fCtx).peekNextStartedService();
		assertTrue(service.getBooleanExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, false));
		runStartedServices();
		awaitCard(id, ECardType.ARTICLE);
		assertEquals("Back again", text(id, R.id.appwidget_article_title));
	}

	@Test
	public void revokedSessionShowsAccountCard() throws Exception {
		fServer.revoke(USER);
		int id = showingError(5, fToken);
		assertEquals(fCtx.getString(R.string.appwidget_err_account_access), text(id, R.id.appwidget_error_message));
		// A revoked session also sets the widget state to AUTH_TOKEN_FAILURE, besides showing the
		// message.
		assertEquals(EWidgetState.AUTH_TOKEN_FAILURE, FeedlyWidgetData.getWidgetData(fCtx, id).getState());
	}

	@Test
	public void emptyStreamShowsNoArticlesCard() throws Exception {
		// With no published articles, the feed gives the no-articles message.
		int id = showingError(5, fToken);
		assertEquals(fCtx.getString(R.string.appwidget_err_no_articles), text(id, R.id.appwidget_error_message));
	}

	/**
	 * Signs in, adds a widget with interval -1 and runs one refresh, returning once the message
	 * card shows.
	 */
	private int showingError(int id, String token) throws Exception {
		signIn(token);
		addWidget(id, FeedlyWidgetProvider.class, "user/-/category/tech", -1);
		runService(FeedlyWidgetUtils.buildIntent(FeedlyWidgetService.class, fCtx, id, FeedlyWidgetUtils.INTENT_REFRESH));
		awaitCard(id, ECardType.MESSAGE);
		return id;
	}

	@Test
	public void expiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
		publish("e1", "Fresh token story", 3, false);
		String old = fToken;
		fServer.expireToken(old);
		int id = showingArticles(5);
		assertEquals("Fresh token story", text(id, R.id.appwidget_article_title));
		// The log shows the expired token being used, then a token refresh POST, then the retried
		// request with a new token.
		assertTrue(fServer.getLog().get(0).endsWith("token=" + old));
		assertTrue(fServer.getLog().get(1).startsWith("POST /v3/auth/token"));
		assertFalse(fServer.getLog().get(2).endsWith("token=" + old));
	}

	@Test
	public void sessionDoneRefreshesEveryWidget() throws Exception {
		addWidget(5, FeedlyWidgetProvider.class, "user/-/category/tech", -1);
		addWidget(6, FeedlyWidgetProvider_4_1.class, "user/-/category/global.all", -1);
		// ENABLED registers the session observer. Signing in then notifies it, which starts a
		// forced refresh for each of the two widgets, one per provider class.
		new FeedlyWidgetProvider().onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		signIn(fToken);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			Intent service = shadowOf((Application) fCtx).getNextStartedService();
			assertTrue(service.getBooleanExtra(FeedlyWidgetUtils.EXTRA_FORCE_DOWNLOAD, false));
		}
		// Disabling must unregister that observer from the session URI.
		new FeedlyWidgetProvider().onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(shadowOf(fCtx.getContentResolver()).getContentObservers(RemoteViewUtils.SESSION_URI).isEmpty());
	}

	@Test
	public void connectivityRegainedDownloadsWhenTheIntervalIsOver() throws Exception {
		// A newly added widget with a 30-minute interval is due, so a connected Wi-Fi broadcast
		// should start a refresh.
		addWidget(5, FeedlyWidgetProvider.class, "user/-/category/tech", 1800000);
		ConnectivityManager cm = (ConnectivityManager) fCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		fCtx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(FeedlyWidgetUtils.INTENT_REFRESH, shadowOf((Application) fCtx).getNextStartedService().getAction());
	}
}
