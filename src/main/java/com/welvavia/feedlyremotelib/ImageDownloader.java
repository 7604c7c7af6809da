package com.welvavia.feedlyremotelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.ImageDownloadedMessage;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * downloads images from the edgecache
 * 
 */
public class ImageDownloader extends FeedlyAsyncTask<Void, Void, Void> {
	private final static Logger sLog = Logger.getLogger("rview.image.downloader");
	/**
	 * Matched as plain substrings anywhere in an image URL; any single match excludes that URL.
	 */
	private static final List<String> URL_EXCLUSIONS = Arrays.asList(new String[] { "feedproxy", "feedburner", "/~", "feeds.wordpress.com",
			"stats.wordpress.com", "googleadservices.com", "feedads", "tweet-this", "fmpub", "-ads", "_ads", "pheedo", "zemanta",
			"u.npr.org/iserver", "openx.org", "slashdot-it", "smilies", "/ico-", "commindo-media.de", "creatives.commindo-media", "doubleclick.net",
			"i.techcrunch", "adview", "/feed.gif", ".ads.", "/avw.php", "wp-digg-this", "feed-injector", "/plugins/", "tweetmeme.com", "_icon_",
			"/ad-", "share-buttons", "feedsportal.com", "buysellads", "holstee", "musictapp", "/ad_", "/button/", "donate.png", "/sponsors/",
			"googlesyndication.com", "/pagead", "/adx", "feedburner.com/~ff" });
	private ImageDownloadOptions fOptions;
	private final Context fCtx;

	/**
	 * create the image downloader with the well as options
	 * 
	 * @param ctx - application context
	 * @param options - option to use for download
	 */
	public ImageDownloader(Context ctx, ImageDownloadOptions options) {
		this.fCtx = ctx;
		this.fOptions = options;
	}

	/**
	 * if necessary, checks to see if we should process this task
	 */
	@Override
	protected void onPreExecute() {
		// A check that returns false cancels the task before doInBackground does any network work.
		if (fOptions.getDownloadCheck() != null && fOptions.getDownloadCheck().doDownload() == false) {
			this.cancel(true);
		}
	}

	/**
	 * downloads the specified edgecache URL using the given options
	 * 
	 * @param params - unused
	 * @return Void
	 */
	@Override
	protected Void doInBackground(Void... params) {
		if (isCancelled()) {
			sLog.w("rview[", fOptions.getDownloadCategory(), "] cancelled");
			return null;
		}
		sLog.w("rview[", fOptions.getDownloadCategory(), "] downloading image for ", fOptions.getEntryId());
		StringBuilder url = null;
		byte[] image = null;
		String contentType = null;
		try {
			if (fOptions.getEdgeCacheUrl() != null) {
				url = new StringBuilder(fOptions.getEdgeCacheUrl());
				// the edge cache takes the size as a suffix
				url.append("=s");
				// The edge cache gets one size, the larger dimension, so 300x200 gives "=s300".
				url.append(Math.max(fOptions.getWidth(), fOptions.getHeight()));
			} else {
				url = new StringBuilder("http://visuals0.feedly.com/v1/resize");
				url.append("?widget=true&key=");
				url.append(URLEncoder.encode(fOptions.getEntryId(), "UTF-8"));
				url.append("&sizes=");
				url.append(fOptions.getWidth());
				url.append("x");
				url.append(fOptions.getHeight());
				// Flex is added after the size, for example "640x480!1.5".
				if (fOptions.getFlex() != 1.f) {
					url.append("!");
					url.append(fOptions.getFlex());
				}
				if (fOptions.getEntryUrl() != null) {
					url.append("&pageUrl=");
					url.append(URLEncoder.encode(fOptions.getEntryUrl(), "UTF-8"));
				}
				List<String> imageUrls = fOptions.getImageUrls();
				if (imageUrls != null && !imageUrls.isEmpty()) {
					for (String iurl : imageUrls) {
						boolean exclude = false;
						for (String pattern : URL_EXCLUSIONS) {
							exclude = iurl.contains(pattern);
							if (exclude) {
								break;
							}
						}
						if (!exclude) {
							url.append("&url=");
							url.append(URLEncoder.encode(processUrl(iurl), "UTF-8"));
						} else {
							sLog.d("excluding image url ", iurl);
						}
					}
				}
			}
			sLog.d("image url: ", url);
			// hit the internets
			RemoteRequest request = new RemoteRequest();
			request.setAuthRequired(false);
			request.setMethod(RemoteRequest.EMethod.GET);
			request.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
			request.setUrl(url.toString());
			RemoteResponse response = HttpUtil.doRequest(request);
			image = response.getBytes();
			// Responses shorter than 1000 bytes are treated as no image and broadcast with null
			// bytes.
			if (image.length < 1000) {
				image = null;
			} else {
				contentType = response.getContentType();
			}
		} catch (Exception e) {
			// Every failure is logged, and the broadcast below still fires with a null image so
			// listeners always get a completion.
			sLog.w("rview[", fOptions.getDownloadCategory(), "]: could not retrieve data from ", url, e);
		}

		ImageDownloadedMessage msg = new ImageDownloadedMessage(fOptions.getDownloadCategory(), fOptions.getEntryId(), image, contentType);
		Intent message = new Intent();
		message.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
		// The download category is also the intent category, so receivers filter by it.
		message.addCategory(fOptions.getDownloadCategory());
		message.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, msg);
		if (fOptions.getExtra() != null) {
			message.putExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA, fOptions.getExtra());
		}
		LocalBroadcastManager.getInstance(fCtx).sendBroadcast(message);
		return null;
	}

	/**
	 * converts stupid image parameters into nice pretty standard ones that are more likely to be respected by all image servers
	 * 
	 * @param url
	 * @return the processed url or the original url
	 */
	@SuppressLint("NewApi")
	private String processUrl(String url) {
		try {
			// Only URLs containing "tctechcrunch" with a query string are rewritten; all others
			// come back unchanged.
			if (url.contains("tctechcrunch")) {
				String[] pieces = url.split("\\?");
				if (pieces.length > 1) {
					Uri uri = Uri.parse(url);
					Uri.Builder builder = new Uri.Builder();
					builder.scheme(uri.getScheme());
					builder.authority(uri.getAuthority());
					builder.path(uri.getPath());
					if (RemoteViewUtils.sIsApi11) {
						// getQueryParameterNames exists only from API 11, so older devices take
						// the branch below.
						Set<String> names = uri.getQueryParameterNames();
						for (String name : names) {
							// The w, h and crop parameters are dropped and all other parameters
							// are kept.
							if (name.equals("w") || name.equals("h") || name.equals("crop")) {
								continue;
							}
							List<String> paramValues = uri.getQueryParameters(name);
							for (String value : paramValues) {
								builder.appendQueryParameter(name, value);
							}
						}
					} else {
						// Before API 11, if any of w, h or crop is present the whole query is
						// dropped; otherwise it is copied as is.
						if (uri.getQueryParameter("crop") != null || uri.getQueryParameter("w") != null || uri.getQueryParameter("h") != null) {
							// more params here - just build it!
						} else {
							builder.query(uri.getQuery());
						}
					}
					return builder.build().toString();
				}
			}
		} catch (Exception ignore) {
		}
		return url;
	}

	/**
	 * interface to let the caller perform last minute checks before initiating the background task of downloading the image to display
	 * 
	 */
	public interface IPreExecuteCheck {
		/**
		 * execute any last minute opertions prior to beginning the load operation
		 * 
		 * @return true if the view is still valid and applied successfully, false otherwise
		 */
		boolean doDownload();
	}
}
