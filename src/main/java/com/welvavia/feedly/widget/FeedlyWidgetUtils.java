/*
 * Holds the widget's shared constants and helpers: intent action and extra names built from the
 * package name, API-level flags, title-length and timing limits, and per-screen-size tables for
 * estimating tile counts. The intent helpers build broadcasts aimed at a widget class that carry
 * the widget id, and getAppWidgetIds reads the ids back out of such intents. getTileHeight turns a
 * widget's height into a tile count. scoreEntries orders a feed's entries for display, keeping the
 * current entry first. shaHash turns a string into an uppercase hex SHA-1 name.
 */
package com.welvavia.feedly.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.welvavia.feedlyremotelib.FeedlyAsyncTask;
import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FeedlyWidgetUtils {

	public static final boolean sDebug = false;
	private static final Logger sLog = Logger.getLogger("widget.util");

	/**
	 * Every action and extra name begins with this class's package name, which is also the prefix
	 * getAppWidgetIds accepts.
	 */
	public static final String INTENT_TRIGGER_REFRESH = FeedlyWidgetUtils.class.getPackage().getName() + ".DO_REFRESH";
	public static final String INTENT_REFRESH = FeedlyWidgetUtils.class.getPackage().getName() + ".REFRESH";
	public static final String INTENT_OPEN = FeedlyWidgetUtils.class.getPackage().getName() + ".OPEN";
	public static final String INTENT_OPEN_APP = FeedlyWidgetUtils.class.getPackage().getName() + ".OPEN_APP";
	public static final String INTENT_OPEN_PROMO = FeedlyWidgetUtils.class.getPackage().getName() + ".OPEN_PROMO";
	public static final String INTENT_NEXT = FeedlyWidgetUtils.class.getPackage().getName() + ".NEXT";
	public static final String INTENT_ENTRY_LOADED = FeedlyWidgetUtils.class.getPackage().getName() + ".ENTRY_LOADED";
	public static final String INTENT_ALARM = FeedlyWidgetUtils.class.getPackage().getName() + ".ALARM";
	public static final String INTENT_SESSON_DONE = FeedlyWidgetUtils.class.getPackage().getName() + ".SESSION_DONE";
	public static final String INTENT_ARTICLE_AGE_ALARM = FeedlyWidgetUtils.class.getPackage().getName()
			+ ".ARTICLE_AGE_ALARM";

	public static final String EXTRA_ENTRY_ID = FeedlyWidgetUtils.class.getPackage().getName() + ".ENTRY_ID";
	public static final String EXTRA_AUTO_TRANSITION = FeedlyWidgetUtils.class.getPackage().getName()
			+ ".AUTO_TRANSITION";
	public static final String EXTRA_FORCE_DOWNLOAD = FeedlyWidgetUtils.class.getPackage().getName() + ".FORCE_DOWNLOAD";

	/**
	 * Each flag is computed once, when the class loads, from the running device's SDK level.
	 */
	public static final boolean sIsApi19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	public static final boolean sIsApi16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean sIsApi11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean sIsApi9 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

	/**
	 * Executor used for writing images to disk. Each call is serialized.
	 */
	public static final Executor EXECUTOR_IMAGE_WRITER = new FeedlyAsyncTask.SerialExecutor();

	public static final int WIDGET_MARGIN = 8;

	/**
	 * Max number of visible cards.
	 */
	public static final int NUM_VISIBLE_CARDS = 8;

	/**
	 * Size of the entry read history.
	 */
	public static final int ENTRY_READ_HISTORY_SIZE = 50;

	/**
	 * Number of entries to download from feedly.
	 */
	public static final int NUM_DOWNLOAD_ENTRIES = 20;

	// 5 days in milliseconds
	public static final int PROMO_INTERVAL = (1000 * 60 * 60 * 24 * 5);

	/**
	 * A limit of Integer.MAX_VALUE leaves no practical cap on one-tile title length.
	 */
	public static final int MAX_ONE_TILE_TITLE_LEN = Integer.MAX_VALUE;

	/**
	 * On JELLY_BEAN and above these limits are larger, for example 110 rather than 80 here.
	 */
	public static final int MAX_TWO_TILE_NOIMAGE_TITLE_LEN = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 110
			: 80;

	public static final int MAX_THREE_TILE_NOIMAGE_TITLE_LEN = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 80
			: 50;

	public static final int MAX_DEFAULT_IMAGE_TITLE_LEN = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 80
			: 50;

	public static final int LONG_TWO_TILE_NOIMAGE_TITLE_LEN = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 60
			: 45;

	/**
	 * In milliseconds, so 5 * 60 * 1000 is five minutes.
	 */
	public static final int CARD_REFRESH_INTERVAL = 5 * 60 * 1000; // interval to refresh old data

	/**
	 * Interval to update article age message.
	 */
	public static final long ARTICLE_AGE_REFRESH_INTERVAL = 15 * 60 * 1000;

	/**
	 * Indexed by the SCREENLAYOUT_SIZE_* value (0 undefined up to 4 xlarge), hence length 5;
	 * getTileHeight uses it with TILE_HEIGHT_INCREMENT to turn a height in dp into a tile count.
	 */
	public static final int[] TILE_HEIGHT_BASE = new int[5];
	static {
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_SMALL] = 84;
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_NORMAL] = 84;
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_LARGE] = 80;
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_XLARGE] = 72;
		// Undefined sizes copy the normal-size value, so this line must come after the NORMAL
		// assignment.
		TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_UNDEFINED] = TILE_HEIGHT_BASE[Configuration.SCREENLAYOUT_SIZE_NORMAL];

	}

	public static final int[] TILE_HEIGHT_INCREMENT = new int[5];
	static {
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_SMALL] = 100;
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_NORMAL] = 100;
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_LARGE] = 120;
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_XLARGE] = 128;
		TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_UNDEFINED] = TILE_HEIGHT_INCREMENT[Configuration.SCREENLAYOUT_SIZE_NORMAL];
	}

	/**
	 * Builds an explicit intent to the given class that carries the action and a single widget id
	 * extra.
	 */
	static Intent buildIntent(Class<?> widget, Context ctx, int id, String action) {
		Intent i = new Intent(ctx, widget);
		i.setAction(action);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return i;
	}

	/**
	 * The widget id is also the request code, so each widget gets its own PendingIntent per
	 * action, and FLAG_UPDATE_CURRENT replaces the extras of an existing match.
	 */
	static PendingIntent buildPendingIntent(Context ctx, int id, String action) {
		return PendingIntent.getBroadcast(ctx, id, buildIntent(FeedlyWidgetProvider.class, ctx, id, action),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static PendingIntent buildPendingIntent(Context ctx, int id, Intent intent) {
		return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The id array extra takes precedence over the single id. The result is null for actions from
	 * other packages, or when neither extra holds a valid id.
	 */
	static int[] getAppWidgetIds(Intent intent) {
		int[] ids = null;
		if (intent.getAction().startsWith("com.welvavia.feedly.widget") || intent.getAction().equals( // only for our widgets
				AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
			ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (ids == null) {
				int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
					ids = new int[] { id };
				}
			}
		}
		return ids;
	}

	/**
	 * Linear scan over the ids the widget data reports as configured.
	 */
	static boolean isConfigured(Context ctx, int widgetId) {
		int[] ids = FeedlyWidgetData.getConfiguredWidgetIds(ctx);
		for (int id : ids) {
			if (id == widgetId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calculate number of tiles we can fit in the given widget.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	static int getTileHeight(Context ctx, int appWidgetId) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		Resources res = ctx.getResources();
		float density = res.getDisplayMetrics().density;

		double calc = 2;

		// On API 16+ a stored launcher tile height is returned as is, with no 1–4 clamp. Otherwise
		// the max-height option drives the estimate.
		if (sIsApi16) {
			int launcherTileHeight = FeedlyWidgetData.getWidgetData(ctx, appWidgetId).getLauncherTileHeight();
			if (launcherTileHeight > 0) {
				return launcherTileHeight;
			}

			Bundle options = mgr.getAppWidgetOptions(appWidgetId);
			double height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			for (String key : options.keySet()) {
				sLog.i("bundle key ", key, ": ", options.get(key));
			}

			/*
			 * Estimate the tile count from the widget's max height, using a base
			 * height and a per-tile increment chosen by the screen size class.
			 */
			try {
				int size = res.getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;
				// Example: normal screen, height 284 → 1 + (284 − 84) / 100 = 3.0 → three tiles;
				// large screen, height 320 → 1 + (320 − 80) / 120 = 3.0 → three tiles.
				calc = 1 + ((height - TILE_HEIGHT_BASE[size]) / TILE_HEIGHT_INCREMENT[size]);
				sLog.i("density/size: ", density, "/", size, ", height: " + height, " -> ", calc);
			}
			catch (Exception e) {
				sLog.w("error determining height", e);
				calc = 2;
			}

		}

		else {
			// otherwise just sniff the height
			AppWidgetProviderInfo info = mgr.getAppWidgetInfo(appWidgetId);
			if (info == null) {
				// With no provider info the result is two tiles.
				return 2;
			}
			sLog.i("minH: ", info.minHeight);
			// minHeight is in pixels, so it is divided by density to get dp, then by 55 dp per
			// tile; for example, 110 dp gives 2.0, which is two tiles.
			double height = info.minHeight / density;
			calc = height / 55;
			sLog.i("density: ", density, ", height: " + height, " -> ", calc);
		}

		int count;
		// Rounds to the nearest count, with .5 rounding down, and clamps to 1..4: 0.2 → 1, 2.5 →
		// 2, 2.6 → 3, 5.0 → 4.
		if (calc <= 1.5) {
			count = 1;
		} else if (calc <= 2.5) {
			count = 2;
		} else if (calc <= 3.5) {
			count = 3;
		} else {
			count = 4;
		}

		return count;
	}

	/**
	 * Sort the entries in place.
	 */
	public static void scoreEntries(List<FeedlyEntry> entries, final FeedlyEntry current, final boolean diversify) {
		// The natural ordering runs first because ranks are handed out in this order: the first
		// entry seen from a stream gets rank 1, the next gets 2, and so on.
		Collections.sort(entries);

		// rank each entry within its stream
		final Map<String, Integer> streamRanks = new HashMap<String, Integer>();
		// Keyed by entry id, so duplicate ids keep the rank of the last one seen.
		final Map<String, Integer> entryRanks = new HashMap<String, Integer>();
		for (FeedlyEntry entry : entries) {
			Integer rank = streamRanks.get(entry.getOrigin().getStreamId());
			if (rank == null) {
				rank = 1;
			}
			entryRanks.put(entry.getId(), rank);
			streamRanks.put(entry.getOrigin().getStreamId(), rank + 1);
		}

		Collections.sort(entries, new Comparator<FeedlyEntry>() {
			@Override
			public int compare(FeedlyEntry lhs, FeedlyEntry rhs) {
				// Compared by reference, the current entry always sorts before every other entry.
				if (rhs == current) {
					return 1;
				}
				else if (lhs == current) {
					return -1;
				}

				int comp;
				// Example with integer division: scores 90 and 80 from one stream have ranks 1 and
				// 2 and become 90 and 40, so an entry from another stream scoring 50 (rank 1)
				// lands between them.
				if (diversify) {
					// divide each score by the entry's rank within its stream so streams
					// get interleaved
					comp = (rhs.score() / entryRanks.get(rhs.getId()))
							- (lhs.score() / entryRanks.get(lhs.getId()));
				}
				else {
					comp = rhs.score() - lhs.score();
				}

				// Equal scores put the newer publish date first, then order titles ascending.
				if (comp == 0) {
					long dateDiff = rhs.getPublished().getTime() - lhs.getPublished().getTime();
					if (dateDiff != 0) {
						return dateDiff > 0 ? 1 : -1;
					}
					comp = lhs.getTitle().compareTo(rhs.getTitle());
				}
				return comp;
			}
		});

		if (Logger.sEnabled) {
			for (FeedlyEntry e : entries) {
				sLog.v("entry[", e.getId(), "]: score=", e.score(), "; rank=", entryRanks.get(e.getId()),
						"; date=", e.getPublished(), "; title=", e.getTitle());
			}
		}
	}

	/**
	 * Any package name other than the main app's counts as a site widget.
	 */
	public static boolean isSiteWidget(Context ctx) {
		return !ctx.getPackageName().equals("com.welvavia.feedly");
	}

	/**
	 * Create a human readable string hash.
	 */
	public static String shaHash(String url) {
		String hashedUrl;
		try {
			// Each digest byte becomes two uppercase hex digits, giving 40 characters. If SHA-1 is
			// unavailable, the decimal String.hashCode value is used instead.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = url.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			hashedUrl = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			hashedUrl = String.valueOf(url.hashCode());
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is wrapped as an
			// unchecked exception rather than declared.
			throw new RuntimeException(e);
		}
		return hashedUrl;
	}

}
