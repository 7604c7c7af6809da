/*
 * Drives a configured widget through its broadcasts and checks what it renders. The cases are
 * next-article navigation with viewed-id tracking and a refresh of stale data, tap and icon
 * launches, the article-age alarm, promo cards when running in another package, the layout chosen
 * by tile height, and cleanup on delete and disable. Each test publishes articles to the stub
 * server, reaches the article card through showingArticles, then sends intents to the provider and
 * reads the views from the shadow AppWidgetManager.
 */
package com.welvavia.feedly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** what the widget shows and what its taps, alarms and launcher events do */
@RunWith(RobolectricTestRunner.class)
public class WidgetCardsTest extends WidgetTestBase {

	/**
	 * fCtx is the Robolectric application, so the cast lets shadowOf reach started services and
	 * activities.
	 */
	private Application app() {
		return (Application) fCtx;
	}

	@Test
	public void nextButtonShowsTheNextArticleAndRefreshesOldData() throws Exception {
		publish("e1", "Story one", 5, false);
		publish("e2", "Story two", 50, false);
		int id = showingArticles(5);
		await(() -> FeedlyWidgetData.getWidgetData(fCtx, id).getFeedlyEntries().getLast().getState().visible());
		String first = text(id, R.id.appwidget_article_title);
		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, id);
		String firstId = data.getFeedlyEntries().get(data.getCurrentArticlePos()).getId();
		// Backdating the last refresh to the epoch makes the data look old, so the next tap should
		// start a refresh. Clearing started services first leaves only that refresh in the queue.
		data.setLastRefreshed(new Date(0));
		shadowOf(app()).clearStartedServices();

		send(id, FeedlyWidgetUtils.INTENT_NEXT);
		assertFalse(first.equals(text(id, R.id.appwidget_article_title)));
		// The article moved away from is appended to the viewed ids.
		assertEquals(firstId, data.getViewedEntryIds().getLast());
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(FeedlyWidgetUtils.INTENT_REFRESH, service.getAction());
		// A refresh started by a tap carries auto transition false, unlike the one showingArticles
		// starts with true.
		assertFalse(service.getBooleanExtra(FeedlyWidgetUtils.EXTRA_AUTO_TRANSITION, true));
		// With two articles, a second next wraps back to the first title.
		send(id, FeedlyWidgetUtils.INTENT_NEXT);
		assertEquals(first, text(id, R.id.appwidget_article_title));
	}

	@Test
	public void tapOpensTheArticleInTheApp() throws Exception {
		publish("e1", "Story one", 5, false);
		int id = showingArticles(5);
		send(id, FeedlyWidgetUtils.INTENT_OPEN);
		Intent open = shadowOf(app()).getNextStartedActivity();
		// The launch intent carries the widget's category as data, the entry id and feed as
		// resource and stream ids, and "widget" as its source.
		assertEquals("com.welvavia.feedly.SHOW", open.getAction());
		assertEquals("com.welvavia.feedly.Main", open.getComponent().getClassName());
		assertEquals("user/-/category/tech", open.getDataString());
		assertEquals("e1", open.getStringExtra("com.welvavia.feedly.resource_id"));
		assertEquals(FEED, open.getStringExtra("com.welvavia.feedly.stream_id"));
		assertEquals("widget", open.getStringExtra("com.welvavia.feedly.source"));
	}

	@Test
	public void iconOpensTheApp() throws Exception {
		publish("e1", "Story one", 5, false);
		int id = showingArticles(5);
		// Registers a Main launcher activity for the package with the shadow package manager, so
		// INTENT_OPEN_APP has something to resolve.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(fCtx.getPackageName());
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = fCtx.getPackageName();
		info.activityInfo.name = "com.welvavia.feedly.Main";
		shadowOf(fCtx.getPackageManager()).addResolveInfoForIntent(launcher, info);
		send(id, FeedlyWidgetUtils.INTENT_OPEN_APP);
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertEquals("com.welvavia.feedly.Main", open.getComponent().getClassName());
	}

	@Test
	public void ageAlarmUpdatesTheArticleAge() throws Exception {
		publish("e1", "Story one", 3, false);
		int id = showingArticles(5);
		// ENABLED is the broadcast that schedules the age alarm, which ageAlarm finds by its
		// interval.
		new FeedlyWidgetProvider().onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertNotNull(ageAlarm());
		assertEquals("Alpha News / moments ago", text(id, R.id.appwidget_article_source));

		FeedlyWidgetData data = FeedlyWidgetData.getWidgetData(fCtx, id);
		LinkedList<FeedlyEntry> entries = data.getFeedlyEntries();
		// The article is published 30 minutes ago and was last updated 20 minutes ago, so firing
		// the alarm should rerender the age. Idling the main looper lets the broadcast from the
		// alarm's PendingIntent run.
		entries.getFirst().setPublished(new Date(System.currentTimeMillis() - 30 * 60000));
		data.setGoogleEntries(entries);
		data.setArticleLastUpdated(new Date(System.currentTimeMillis() - 20 * 60000));
		ageAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alpha News / 30 minutes ago", text(id, R.id.appwidget_article_source));
	}

	/**
	 * Picks the scheduled alarm whose repeat interval equals the article-age interval, which skips
	 * other alarms such as the hourly refresh. Returns null when none is scheduled.
	 */
	private ScheduledAlarm ageAlarm() {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) fCtx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm.interval == FeedlyWidgetUtils.ARTICLE_AGE_REFRESH_INTERVAL) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void widgetOfAnotherPackageShowsPromoCardsAfterQuickScrolling() throws Exception {
		publish("e1", "Story one", 5, false);
		publish("e2", "Story two", 50, false);
		int id = showingArticles(5);
		// Installs a second package whose info is copied from the test app, and makes a context
		// that reports that package name, so the provider runs as if it belonged to another
		// package.
		PackageInfo site = new PackageInfo();
		site.packageName = "com.example.site";
		site.applicationInfo = new ApplicationInfo(fCtx.getApplicationInfo());
		site.applicationInfo.packageName = site.packageName;
		site.applicationInfo.setCodePath(site.applicationInfo.sourceDir);
		shadowOf(fCtx.getPackageManager()).installPackage(site);
		Context siteCtx = new ContextWrapper(fCtx) {
			@Override
			public String getPackageName() {
				return "com.example.site";
			}
		};
		// An epoch promotion date and a two-row tile make a promo due. Three quick next taps from
		// the other package then switch the card to PROMO with the rate message.
		FeedlyWidgetData.setLastPromotionDate(fCtx, new Date(0));
		FeedlyWidgetData.getWidgetData(fCtx, id).setLauncherTileHeight(2);
		for (int i = 0; i < 3; i++) {
			new FeedlyWidgetProvider().onReceive(siteCtx, FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fCtx, id, FeedlyWidgetUtils.INTENT_NEXT));
		}
		assertEquals(ECardType.PROMO, FeedlyWidgetData.getWidgetData(fCtx, id).getCardType());
		assertEquals(fCtx.getString(R.string.appwidget_promo_rate), text(id, R.id.appwidget_promo_message));
		assertEquals(fCtx.getString(R.string.appwidget_promo_btn_rate), text(id, R.id.appwidget_promo_button_text));

		new FeedlyWidgetProvider().onReceive(siteCtx, FeedlyWidgetUtils.buildIntent(FeedlyWidgetProvider.class, fCtx, id, FeedlyWidgetUtils.INTENT_OPEN_PROMO));
		// The promo button opens the market page of the package the provider runs in, not the
		// widget's own package.
		assertEquals("market://details?id=com.example.site", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void tileHeightPicksThe4x1And4x2And4x3Cards() throws Exception {
		publish("e1", "A text only story", 5, false);
		int id = showingArticles(5);
		// Rows 2, 1 and 3 select the 4x2, 4x1 and 4x3 layouts, whose titles allow 3, 2 and 5
		// lines.
		assertEquals(3, titleLines(id, 2));
		assertEquals(2, titleLines(id, 1));
		assertEquals(5, titleLines(id, 3));
	}

	private int titleLines(int id, int rows) {
		// Sends the resize broadcast with the new row span, lets the main looper deliver it, then
		// reads the max lines of the rerendered title.
		fCtx.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", id).putExtra("widgetspany", rows));
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) shadowOf(fMgr).getViewFor(id).findViewById(R.id.appwidget_article_title)).getMaxLines();
	}

	@Test
	public void deleteAndDisableRemoveDataImagesAndAlarm() throws Exception {
		publish("e1", "Story with picture", 5, true);
		int id = showingArticles(5);
		File dir = new File(fCtx.getExternalFilesDir(null), "widget");
		// One picture was saved in the external widget folder, for the single article.
		assertEquals(1, dir.list().length);
		FeedlyWidgetProvider provider = new FeedlyWidgetProvider();
		provider.onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		// Deleting and then disabling must clear the configured ids, the saved images and the age
		// alarm.
		provider.onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		provider.onReceive(fCtx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, FeedlyWidgetData.getConfiguredWidgetIds(fCtx).length);
		assertEquals(0, dir.list().length);
		assertTrue(ageAlarm() == null);
	}
}
