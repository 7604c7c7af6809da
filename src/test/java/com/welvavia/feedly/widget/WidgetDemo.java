/*
 * Runs one full session and renders the result. It publishes two articles, binds an id with a
 * two-row height, picks a category and an interval on the configure screen, and runs the queued
 * service until the article card shows. It then draws the view at a fixed 320 by 180 dp and writes
 * it out as a PNG.
 */
package com.welvavia.feedly.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README program: the widget hosted by Robolectric against the replacement cloud server. It binds a
 * widget id as a launcher does, runs the configure screen, lets the service download, prints what
 * the widget shows and saves it as a PNG (-Dwidget.png=path, default widget.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDemo extends WidgetTestBase {

	@Test
	public void run() throws Exception {
		publish("e1", "Local council approves the new riverside park", 95, false);
		publish("e2", "Astronomers spot a comet that will be visible next week", 12, true);
		signIn(fToken);
		// Any free id works; bindAppWidgetId ties it to the provider.
		int id = 42;
		shadowOf(fMgr).bindAppWidgetId(id, new ComponentName(fCtx, FeedlyWidgetProvider.class));
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 184); // 2 rows
		fMgr.updateAppWidgetOptions(id, size);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		FeedlyWidgetConfigure activity = Robolectric.buildActivity(FeedlyWidgetConfigure.class, configure).setup().get();
		await(() -> activity.getListAdapter() != null);
		// Item 1 of the first list is the category after All (tech), and item 2 of the second list
		// is Hour.
		System.out.println("configure: " + activity.getTitle() + " -> " + activity.getListAdapter().getItem(1));
		shadowOf(activity.getListView()).performItemClick(1);
		System.out.println("configure: " + activity.getTitle() + " -> " + activity.getListAdapter().getItem(2));
		shadowOf(activity.getListView()).performItemClick(2);
		// The configure screen only queues the refresh service; running it here performs the
		// download.
		runStartedServices();
		awaitCard(id, ECardType.ARTICLE);
		await(() -> FeedlyWidgetData.getWidgetData(fCtx, id).getFeedlyEntries().getLast().getState().visible());

		System.out.println("server: " + fServer.getLog());
		System.out.println("widget shows: " + text(id, R.id.appwidget_article_title) + " | " + text(id, R.id.appwidget_article_source));
		View view = shadowOf(fMgr).getViewFor(id);
		// Measure specs take pixels, so the 320 by 180 dp frame is scaled by the display density
		// first; layout and draw then paint the view into an ARGB bitmap.
		float dp = fCtx.getResources().getDisplayMetrics().density;
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * dp), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (180 * dp), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("widget.png", "widget.png"));
		// PNG is lossless, so the quality value of 100 is ignored.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath());
	}
}
