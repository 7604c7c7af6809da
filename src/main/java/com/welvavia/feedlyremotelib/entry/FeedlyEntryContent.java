/*
 * Holds a content string and its direction value, and converts them to and from org.json objects
 * for FeedlyEntry's content and summary fields.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryContent implements Serializable {
  private String fContent;
  private String fDirection;
  
  public String getContent() {
    return fContent;
  }
  
  public void setContent(String content) {
    fContent = content;
  }
  
  public String getDirection() {
    return fDirection;
  }
  
  public void setDirection(String direction) {
    fDirection = direction;
  }
  
  public JSONObject toJson() {
    try {
      JSONObject obj = new JSONObject();
      // A null field makes put drop its key, and fromJson's null defaults turn the missing key
      // back into null, so nulls survive a round trip.
      obj.put("content", fContent);
      obj.put("direction", fDirection);
      return obj;
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public static FeedlyEntryContent fromJson(JSONObject json) {
    FeedlyEntryContent fec = new FeedlyEntryContent();
    fec.setContent(json.optString("content", null));
    fec.setDirection(json.optString("direction", null));
    return fec;
  }
  
  public static FeedlyEntryContent fromJsonString(String jsonStr) {
    // Only parsing the text can raise JSONException here, since fromJson itself calls only opt
    // methods.
    try {
      return fromJson(new JSONObject(jsonStr));
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
}
