/*
 * Holds an href, a type and a length, and converts them to and from org.json objects for the
 * entries of FeedlyEntry's enclosure list.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryEnclosure implements Serializable {
  
  private String fHref;
  private String fType;
  private long fLength;
  
  public String getHref() {
    return fHref;
  }
  
  public void setHref(String href) {
    fHref = href;
  }
  
  public String getType() {
    return fType;
  }
  
  public void setType(String type) {
    fType = type;
  }
  
  public long getLength() {
    return fLength;
  }

  public void setLength(long length) {
    fLength = length;
  }
  
  public JSONObject toJson() {
    try {
      JSONObject data = new JSONObject();
      data.put("href", fHref);
      data.put("type", fType);
      // length is always written, even when it is 0, and a missing length reads back as 0 through
      // optLong's default.
      data.put("length", fLength);
      return data;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  public static FeedlyEntryEnclosure fromJson(JSONObject obj) {
    FeedlyEntryEnclosure fee = new FeedlyEntryEnclosure();
    // A null href or type is dropped by put and read back as null through the null defaults, so
    // nulls survive a round trip.
    fee.setHref(obj.optString("href", null));
    fee.setLength(obj.optLong("length", 0));
    fee.setType(obj.optString("type", null));
    return fee;
  }
  
  public static FeedlyEntryEnclosure fromJsonString(String json) {
    try {
      return fromJson(new JSONObject(json));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
