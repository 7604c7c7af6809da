/*
 * Marks a set of entries as read on feedly from a background task and reports the outcome by local
 * broadcast. doInBackground posts a markAsRead action for the entry ids in the options to the
 * markers endpoint. It then sends an EntriesMarkedAsReadMessage tagged with the download category,
 * whether or not the request succeeded.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavia.feedlyremotelib.message.EntriesMarkedAsReadMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryReadMarker extends
      FeedlyAsyncTask<Void, Void, Void> {
   private static final Logger sLog = Logger.getLogger("rview.entry.tagger");

   private final Context fCtx;
   private final EntryMarkAsReadOptions fOptions;
   
   public EntryReadMarker(Context ctx, EntryMarkAsReadOptions options) {
      fCtx = ctx;
      fOptions = options;
   }

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected Void doInBackground(Void... unused) {
      sLog.i("tagger[", fOptions.getDownloadCategory(),"]: marking entries read ", fOptions.getEntryIds());
      
      // Stays zero when the request completes. Otherwise it holds the code that
      // RemoteViewUtils.remoteErrorType picks for the exception.
      byte rt = 0;
      String downloadCategory = fOptions.getDownloadCategory();

      try {
         String url = String.format("%s://cloud.feedly.com/v3/markers?ck=%d&ct=feedly.%s", 
               fOptions.getUseSsl() ? "https" : "http", System.currentTimeMillis(),
               fOptions.getDownloadCategory());
         
         JSONObject data = new JSONObject();
         JSONArray ids = new JSONArray();
         // A null id set throws here, and the catch reports it as an error code instead of letting
         // it escape.
         for(String entryId:fOptions.getEntryIds()) {
            ids.put(entryId);
         }
         // The body names the action markAsRead, the type entries and the array of ids.
         data.put("action", "markAsRead");
         data.put("type", "entries");
         data.put("entryIds", ids);
         
         RemoteRequest requestOptions = new RemoteRequest();
         requestOptions.setAuthRequired(true);
         requestOptions.setData(data.toString());
         requestOptions.setMethod(RemoteRequest.EMethod.POST);
         // The response is read as bytes and not inspected, so success means only that no
         // exception was thrown.
         requestOptions.setOutputFormat(RemoteRequest.EOutputFormat.BYTES);
         requestOptions.setSession(fOptions.getSession());
         requestOptions.setUrl(url);
         
         HttpUtil.doRequest(requestOptions);
      }
      catch(Exception e) {
         rt = RemoteViewUtils.remoteErrorType(e, fOptions.getDownloadCategory(), "mark as read");
      }
      
      Intent intent = new Intent();
      intent.setAction(RemoteViewUtils.INTENT_REMOTE_DATA);
      intent.addCategory(fOptions.getDownloadCategory());
      intent.putExtra(RemoteViewUtils.INTENT_EXTRA_MSG, new EntriesMarkedAsReadMessage(downloadCategory, rt));

      LocalBroadcastManager.getInstance(fCtx).sendBroadcast(intent);
      
      return null;
   }
}
