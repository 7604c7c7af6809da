/*
 * Holds an href and type pair and converts it to and from org.json objects. A null field is
 * dropped by put and read back as null, and fromJsonString rethrows parse errors as
 * RuntimeException.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntryAlternate implements Serializable {
  
  private String fHref;
  private String fType;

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
  
  public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("href", fHref);
      json.put("type", fType);
      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  public static FeedlyEntryAlternate fromJson(JSONObject obj) {
    FeedlyEntryAlternate fea = new FeedlyEntryAlternate();
    // The null default keeps a missing key as null rather than turning it into an empty string.
    fea.setHref(obj.optString("href", null));
    fea.setType(obj.optString("type", null));
    return fea;
  }
  
  public static FeedlyEntryAlternate fromJsonString(String jsonStr) {
    try {
      return fromJson(new JSONObject(jsonStr));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
