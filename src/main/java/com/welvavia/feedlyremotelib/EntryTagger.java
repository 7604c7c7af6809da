/*
 * Applies one tag to a set of entries on feedly from a background task and reports the outcome by
 * local broadcast. doInBackground checks for a session, expands a user/-/ tag id to the signed-in
 * user's id and PUTs the entry ids to the tags endpoint. It then sends an EntriesSavedMessage
 * tagged with the download category, whether the request ran, failed or was never made.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.EntriesSavedMessage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryTagger extends
      FeedlyAsyncTask<Void, Void, Void> {
   private static final Logger sLog = Logger.getLogger("rview.entry.tagger");

   private final Context fCtx;
   private final EntryTagOptions fOptions;
   
   public EntryTagger(Context ctx, EntryTagOptions options) {
      fCtx = ctx;
      fOptions = options;
   }

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected Void doInBackground(Void... unused) {
      sLog.i("tagger[", fOptions.getDownloadCategory(),"]: tagging entries ", fOptions.getEntryIds(), "with ", fOptions.getTagId());
      
      // Stays zero on success. It is set to 2 when no session is present, or to the code from
      // remoteErrorType when anything throws.
      byte rt = 0;
      String tagId = fOptions.getTagId();
      String downloadCategory = fOptions.getDownloadCategory();

      try {
         //check states
         if (fOptions.getSession() == null) {
            sLog.e("auth required but not provided");
            rt = 2;
         }
         else {
            //replace - with the user's id
            if (tagId.startsWith("user/-/")) {
               // Example: user/-/tag/reading becomes user/<feedly id>/tag/reading, because
               // substring(6) keeps everything from the slash after the dash.
               tagId = "user/"+fOptions.getSession().getFeedlyId()+tagId.substring("user/-".length());
            }
            
            // Encoding the tag id turns its slashes into %2F, so it sits in one path segment after
            // tags/.
            String url = String.format("%s://cloud.feedly.com/v3/tags/%s?ck=%d&ct=feedly.%s", 
                  fOptions.getUseSsl() ? "https" : "http", URLEncoder.encode(tagId, "UTF-8"),
                     System.currentTimeMillis(), fOptions.getDownloadCategory());
            
            JSONObject data = new JSONObject();
            JSONArray ids = new JSONArray();
            for(String entryId:fOptions.getEntryIds()) {
               ids.put(entryId);
            }
            data.put("entryIds", ids);
            
            RemoteRequest requestOptions = new RemoteRequest();
            requestOptions.setAuthRequired(true);
            requestOptions.setData(data.toString());
            requestOptions.setMethod(RemoteRequest.EMethod.PUT);
            requestOptions.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
            requestOptions.setSession(fOptions.getSession());
            requestOptions.setUrl(url);
            
            // The response body is not inspected, so only an exception marks failure.
            HttpUtil.doRequest(requestOptions);
         }
      }
      catch(Exception e) {
         // When the failure comes after the user id substitution, the tag id passed here is the
         // substituted one.
         rt = RemoteViewUtils.remoteErrorType(e, fOptions.getDownloadCategory(), tagId);
      }
      
      Intent intent = new Intent();
      intent.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
      intent.addCategory(fOptions.getDownloadCategory());
      intent.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, new EntriesSavedMessage(downloadCategory, rt));

      LocalBroadcastManager.getInstance(fCtx).sendBroadcast(intent);
      
      return null;
   }
}
