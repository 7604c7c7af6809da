/*
 * Holds a stream id, a title and an HTML URL and converts them to and from org.json objects.
 * FeedlyEntry writes this under "origin" and reads it back only when that key holds an object.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryOrigin implements Serializable {
  private String fStreamId;
  private String fTitle;
  private String fHtmlUrl;
  
  public String getStreamId() {
    return fStreamId;
  }
  
  public void setStreamId(String streamId) {
    fStreamId = streamId;
  }
  
  public String getTitle() {
    return fTitle;
  }
  
  public void setTitle(String title) {
    fTitle = title;
  }
  
  public String getHtmlUrl() {
    return fHtmlUrl;
  }
  
  public void setHtmlUrl(String htmlUrl) {
    fHtmlUrl = htmlUrl;
  }
  
  public JSONObject toJson() {
    try {
      JSONObject obj = new JSONObject();
      // Any of these values may be null; put then drops the key, and fromJson's null defaults turn
      // it back into null.
      obj.put("streamId", fStreamId);
      obj.put("title", fTitle);
      obj.put("htmlUrl", fHtmlUrl);
      return obj;
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public static FeedlyEntryOrigin fromJson(JSONObject json) {
    FeedlyEntryOrigin feo = new FeedlyEntryOrigin();
    feo.setHtmlUrl(json.optString("htmlUrl", null));
    feo.setStreamId(json.optString("streamId", null));
    feo.setTitle(json.optString("title", null));
    
    return feo;
  }
  
  public static FeedlyEntryOrigin fromJsonString(String jsonStr) {
    // Malformed text makes the JSONObject constructor throw, and that exception is rethrown
    // unchecked.
    try {
      return fromJson(new JSONObject(jsonStr));
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
}
