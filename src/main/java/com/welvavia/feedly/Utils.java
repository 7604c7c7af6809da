package com.welvavia.feedly;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers of the app: the display, threads, URLs and forms, gravity names. The number
 * parsing (parseInt, parseLong) is the one of com.welvavia.nanohttp.Utils, inherited.
 */
public class Utils extends com.welvavia.nanohttp.Utils {

	private static final Pattern URL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S*$");

	/** the display's metrics; the system's until the activity sets its own */
	public static DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

	public static void setDisplayMetrics(DisplayMetrics metrics) {
		// Every dp conversion and screen size below reads dm, so until this is called they use the
		// system's metrics.
		dm = metrics;
	}

	/** in inches */
	public static double getScreenDiagonalSize() {
		// Size in inches is pixels over dots per inch: 1080 px at 420 xdpi is about 2.57 in wide.
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(w * w + h * h);
	}

	/** the resource density qualifier of the display, e.g. "xhdpi" */
	public static String getDpiKind() {
		int dpi = dm.densityDpi;
		// Each bucket takes densities up to its limit: 213 dpi is above 160 and at most 240, so it
		// is hdpi.
		if (dpi <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
			return "xhdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
			return "xxhdpi";
		}
		// Every density above the xxhdpi limit falls here.
		return "xxxhdpi";
	}

	public static int getScreenWidth() {
		return dm.widthPixels;
	}

	/** in bytes */
	public static long getTotalSystemMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.totalMem;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** whether the text is an absolute URL (scheme://...) */
	public static boolean isaURL(String s) {
		return s != null && URL.matcher(s.trim()).matches();
	}

	/** "left|bottom" and the like to Gravity flags; unknown names count for nothing */
	public static int parseGravity(String s) {
		int g = 0;
		if (s == null) {
			return g;
		}
		// Names are case-insensitive and may carry spaces: "Left | BOTTOM" gives LEFT|BOTTOM.
		for (String t : s.toLowerCase().split("\\|")) {
			t = t.trim();
			if ("left".equals(t)) {
				g |= Gravity.LEFT;
			} else if ("right".equals(t)) {
				g |= Gravity.RIGHT;
			} else if ("top".equals(t)) {
				g |= Gravity.TOP;
			} else if ("bottom".equals(t)) {
				g |= Gravity.BOTTOM;
			} else if ("center".equals(t)) {
				g |= Gravity.CENTER;
			} else if ("center_horizontal".equals(t)) {
				g |= Gravity.CENTER_HORIZONTAL;
			} else if ("center_vertical".equals(t)) {
				g |= Gravity.CENTER_VERTICAL;
			}
		}
		return g;
	}

	/** "a=1&b=x%20y" to {a: "1", b: "x y"} */
	public static Map<String, String> parseWebForm(String form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			// Empty pairs, as in "a=1&&b", are skipped; a key without "=" maps to "".
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// A repeated key replaces the earlier value but keeps the first one's place in the
			// map.
			map.put(decode(key), decode(value));
		}
		return map;
	}

	static String decode(String s) {
		try {
			// Plus signs become spaces, as form encoding has it.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public static float pixelsToDp(float px) {
		return px / dm.density;
	}

	public static int dp2pixels(int dp) {
		// Rounded, not truncated: 33 dp at density 1.5 is 49.5, giving 50 px.
		return Math.round(dp * dm.density);
	}

	/**
	 * An intent for the store app when the url is a store link (market:// or the store's web
	 * page of an app), else null.
	 */
	public static Intent toPlayStoreIntent(String url) {
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		String id = null;
		if ("market".equals(uri.getScheme())) {
			id = uri.getQueryParameter("id");
		} else if ("play.google.com".equals(uri.getHost()) && uri.getPath() != null
				&& uri.getPath().startsWith("/store/apps/details")) {
			id = uri.getQueryParameter("id");
		}
		if (id == null) {
			return null;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
	}
}
