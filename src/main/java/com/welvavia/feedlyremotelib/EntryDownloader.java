/*
 * Fetches the entries of one feedly stream on a background task, turns the JSON reply into
 * FeedlyEntry objects and announces the outcome through a local broadcast. doInBackground calls
 * downloadArticles, which checks the session, builds the request URL from the options, runs the
 * request through HttpUtil and passes the body to processResponse. processResponse cleans each
 * item: it strips title markup, drops entries with blank titles, removes advertising alternates,
 * marks favorites and gathers image URLs. Whether the download succeeds or fails, one message
 * carrying the download category is broadcast.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.welvavia.feedlyremotelib.entry.FeedlyEntry;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryAlternate;
import com.welvavia.feedlyremotelib.entry.FeedlyEntryEnclosure;
import com.welvavia.feedlyremotelib.entry.LabeledItem;
import com.welvavia.feedlyremotelib.message.EntriesDownloadedMessage;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryDownloader extends
      FeedlyAsyncTask<Void, Void, Void> {
   private static final Logger sLog = Logger.getLogger("rview.entry.downloader");
   
   /**
    * Substrings that get an alternate link dropped. A match anywhere in the href counts, so any
    * cnn.com/video path is removed.
    */
   private static final Set<String> IGNORED_URLS;
   
   static {
      IGNORED_URLS = new HashSet<String>(Arrays.asList(new String[] {
         "ads.pheedo",
         "cnn.com/video"
      }));
   }
   
   private final Context fCtx;
   private final EntryDownloadOptions fDownloadOptions;
   
   public EntryDownloader(Context ctx, EntryDownloadOptions downloadOptions) {
      fCtx = ctx;
      fDownloadOptions = downloadOptions;
   }

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected Void doInBackground(Void... unused) {
      sLog.i("download[", fDownloadOptions.getDownloadCategory(),"]: retrieving data");
      
      downloadArticles();
      
      return null;
   }
   
   /**
    * Builds an EntriesDownloadedMessage holding either the parsed entries or an error code, then
    * broadcasts it. Failures are reported through the message, not thrown; this includes a
    * malformed reply and a null stream id, whose startsWith throws inside the try.
    */
   private void downloadArticles() {
      String streamId = fDownloadOptions.getStreamId();     
      String downloadCategory = fDownloadOptions.getDownloadCategory();
      EntriesDownloadedMessage msg;
      try {
         //check states
         if (streamId.startsWith("user/") && fDownloadOptions.getSession() == null) {
            // Personal streams under user/ need a session. Without one, no request is made and the
            // message carries error code 2.
            sLog.e("auth required but not provided");
            msg = new EntriesDownloadedMessage(downloadCategory, (byte) 2);
         }
         else {
            //replace - with the user's id
            if (streamId.startsWith("user/-/")) {
               // Example: user/-/category/global.all becomes user/<feedly id>/category/global.all,
               // because substring(6) keeps everything from the slash after the dash.
               streamId = "user/"+fDownloadOptions.getSession().getFeedlyId()+streamId.substring("user/-".length());
            }
            
            // The stream id is URL-encoded, so its slashes become %2F and it fills a single path
            // segment. getMix picks the mixes or streams endpoint, unreadOnly prints as true or
            // false, and ck is the current time in milliseconds.
            String url = String.format("%s://cloud.feedly.com/v3/%s/%s/contents?count=%d&unreadOnly=%s&ck=%d&ct=feedly.%s", 
                  fDownloadOptions.getUseSsl() ? "https" : "http", fDownloadOptions.getMix() ? "mixes" : "streams",
                  URLEncoder.encode(streamId, "UTF-8"), fDownloadOptions.getCount(), 
                     fDownloadOptions.getUnreadOnly(), (new Date()).getTime(),
                        fDownloadOptions.getDownloadCategory());
            
            RemoteRequest requestOptions = new RemoteRequest();
            requestOptions.setMethod(RemoteRequest.EMethod.GET);
            requestOptions.setSession(fDownloadOptions.getSession());
            requestOptions.setUrl(url);
            requestOptions.setAuthRequired(true);
            requestOptions.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
            
            List<FeedlyEntry> entries = processResponse(HttpUtil.doRequest(requestOptions).getString());
            msg = new EntriesDownloadedMessage(downloadCategory, entries);
         }
      }
      catch(Exception e) {
         msg = new EntriesDownloadedMessage(downloadCategory, RemoteViewUtils.remoteErrorType(e, fDownloadOptions.getDownloadCategory(), streamId));
      }

      // The broadcast goes out on both the success and the error paths. Receivers filter by the
      // action and by the download category added as an intent category.
      Intent intent = new Intent();
      intent.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
      intent.addCategory(fDownloadOptions.getDownloadCategory());
      intent.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, msg);
      // The caller's extra is attached only when it is set, so receivers must allow for it to be
      // absent.
      if (fDownloadOptions.getExtra() != null) {
         intent.putExtra(RemoteViewUtils.INTENT_EXTRA_EXTRA, fDownloadOptions.getExtra());
      }

      LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(fCtx);
      mgr.sendBroadcast(intent);

      sLog.d("sending entries downloaded message");
   }
   
   /**
    * A reply without an items array throws JSONException out of this method and fails the whole
    * download. A problem inside one item only drops that item.
    */
   private List<FeedlyEntry> processResponse(String data) throws JSONException {
      sLog.v(data);
      
      JSONObject json = new JSONObject(data);
      JSONArray items = json.getJSONArray("items");
      List<FeedlyEntry> entries = new ArrayList<FeedlyEntry>();
      for (int i=0; i<items.length(); i++) {
         try {
            JSONObject itemJson = items.getJSONObject(i);

            String feedlyId = itemJson.getString("id");
            String articleId;
            int slash = feedlyId.lastIndexOf('/');
            if (slash > 0) {
               articleId = feedlyId.substring(slash+1);
            }
            
            FeedlyEntry entry = FeedlyEntry.fromJson(itemJson);
            
            //strip markup from the title
            entry.setTitle(Html.fromHtml(entry.getTitle()).toString());
            // Titles are tested after markup is stripped and trimmed, so a title made only of tags
            // or spaces drops the entry.
            if (entry.getTitle().trim().equals("")) {
               continue;
            }
            
            //because some articles have ridiculous junk urls...
            List<FeedlyEntryAlternate> alternatives = entry.getAlternate();
            int alternativesSize = alternatives != null ? alternatives.size() : 0;
            // Alternates with a null href are dropped too, since only non-null hrefs can reach the
            // add.
            List<FeedlyEntryAlternate> keptAlternatives = new ArrayList<FeedlyEntryAlternate>();
            for (int x=0; x<alternativesSize; x++) {
               FeedlyEntryAlternate ae = alternatives.get(x);
               
               String alternateHref = ae.getHref();
               if (alternateHref != null) {
                  boolean ignoredAlternativeFound = false;
                  for (String url : IGNORED_URLS) {
                     if (alternateHref.contains(url)) {
                        ignoredAlternativeFound = true;
                        sLog.d("ignoring alternate - bad url ", alternateHref, " ", metaInfo(itemJson));
                        break;
                     }
                  }
                  if (!ignoredAlternativeFound) {
                     keptAlternatives.add(ae);
                  }
               }
            }
            entry.setAlternate(keptAlternatives);
            
            //anything categorized as global.must is a favorite
            List<LabeledItem> categories = entry.getCategories();
            int categoriesSize = categories != null ? categories.size() : 0;
            for (int x=0; x<categoriesSize; x++) {
               LabeledItem item = categories.get(x);
               // One matching category is enough. The flag is never cleared here, so several
               // matches have the same effect as one.
               if (item.getId().endsWith("/global.must")) {
                  entry.setFavorite(true);
               }
            }
            
            //grab some pictures - first some enclosures
            List<String> images = new ArrayList<String>();
            // Enclosures come first in the list. They are kept only when their MIME type starts
            // with image, in any letter case.
            if (entry.getEnclosure() != null) {
               for (FeedlyEntryEnclosure enc : entry.getEnclosure()) {
                  if (enc.getHref() != null) {
                     if (enc.getType() != null && enc.getType().toLowerCase().startsWith("image")) {
                        images.add(enc.getHref());
                     }
                  }
               }
            }
            
            //then parse the html to get image sources
            String articleHtml = null;
            // Full content is preferred over the summary. If neither is present, no HTML is
            // scanned.
            if (itemJson.has("content")) {
               articleHtml = itemJson.getJSONObject("content").getString("content");
            }
            else if (itemJson.has("summary")) {
               articleHtml = itemJson.getJSONObject("summary").getString("content");
            }
            if (articleHtml != null) {
               for(HTMLNode img : new HTMLParser().parse(articleHtml).getElementsByTag("img")) {
                  String src = img.getAttr("src");
                  if (src != null && !src.contains("pheedo") && !src.contains("adsrvr")) {
                     images.add(src);
                     // The HTML scan stops once the list holds five images or more, but enclosures
                     // added before it are not capped, so an entry may hold more than five.
                     if (images.size() >= 5) {
                        break;
                     }
                  }
               }
            }
            
            // setImageUrls is called only when at least one image was found.
            if (!images.isEmpty()) {
               entry.setImageUrls(images);
            }
              
            entries.add(entry);
         }
         catch(Exception e) {
            // Items that fail with JSONException are skipped silently. Other failures are logged
            // with the item index before the item is skipped.
            if (!(e instanceof JSONException)) {
               sLog.w("error processing element ", i, e);
            }
         }
      }
      return entries;
   }
   
   /**
    * Formats the age of a date as a short label. Example: a date 90 minutes old gives 5,400,000
    * ms, which is past the one-hour bound and under a day, so 5,400,000 / 3,600,000 = 1 and the
    * result is 1h. Months count as 30 days and years as 365. A null date gives the text null.
    */
   private String ageInfo(Date d) {
      if (d == null) {
         return "null";
      }
      long now = System.currentTimeMillis();
      long diff = now - d.getTime();
         
      if (diff < 1000 * 60 * 5) {
         return "moments ago";
      }
      else if (diff < 1000*60*60) {
         return (int)(diff/(1000*60))+"min";
      }
      else if (diff < 1000*60*60*24) {
         return (int)(diff/(1000*60*60))+"h";
      }
      else if (diff < 1000L*60L*60L*24L*30L) {
         return (int)(diff/(1000*60*60*24))+"d";
      }
      else if (diff < 1000L*60L*60L*24L*365L) {
         return (int)(diff/(1000L*60L*60L*24L*30L))+"mon";
      }
      else {
         return (int)(diff/(1000L*60L*60L*24L*365L))+"y";
      }
   }
   
   /**
    * Builds title, age and id for log lines, reading published as seconds and scaling it to
    * milliseconds. If a field is missing, the exception is swallowed and whatever was appended
    * before it is returned.
    */
   private String metaInfo(JSONObject j) {
      StringBuilder sb = new StringBuilder();
      try {
         sb.append(j.getString("title"))
         .append(" ")
         .append(ageInfo(new Date(j.getLong("published")*1000)))
         .append(" ")
         .append(j.getString("id"));
      }
      catch(Exception e) {
         //swallow
      }
      return sb.toString();
   }
   
   /**
    * Titles longer than 20 characters are cut to 17 plus three dots, so each part stays at most 20
    * characters. An asterisk after the origin title marks a favorite.
    */
   private String metaInfo(FeedlyEntry entry) {
      StringBuilder sb = new StringBuilder();
      if (entry.getTitle().length() > 20) {
         sb.append(entry.getTitle().substring(0, 17))
         .append("...");
      }
      else {
         sb.append(entry.getTitle());
      }
      sb.append("(");
      if (entry.getOrigin().getTitle().length() > 20) {
         sb.append(entry.getOrigin().getTitle().substring(0, 17))
         .append("...");
      }
      else {
         sb.append(entry.getOrigin().getTitle());
      }
      if (entry.getFavorite()) {
         sb.append("*");
      }
      sb.append(") score:").append(entry.score())
         .append(" e:").append(entry.getEngagement())
         .append(" p:").append(ageInfo(entry.getPublished()))
         .append(" id:").append(entry.getId())
         .append(" r:").append(entry.getRead());
      return sb.toString();
   }
}
