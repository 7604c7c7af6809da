/*
 * Holds an id and label pair, used for FeedlyEntry's categories, and converts it to and from
 * org.json objects.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LabeledItem implements Serializable {
  
  private String fId;
  private String fLabel;
  
  public String getId() {
    return fId;
  }
  
  public void setId(String id) {
    fId = id;
  }
  
  public String getLabel() {
    return fLabel;
  }
  
  public void setLabel(String label) {
    fLabel = label;
  }
  
  public JSONObject toJson() {
    try {
      JSONObject obj = new JSONObject();
      // A null id or label makes put drop the key, and fromJson's null defaults restore it as
      // null, so nulls survive a round trip.
      obj.put("id",  fId);
      obj.put("label", fLabel);
      return obj;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  public static LabeledItem fromJson(JSONObject json) {
    LabeledItem li = new LabeledItem();
    li.setId(json.optString("id", null));
    li.setLabel(json.optString("label", null));
    return li;
  }
  
  public static LabeledItem fromJsonString(String jsonStr) {
    // Parse failures from the JSONObject constructor are rethrown unchecked as RuntimeException.
    try {
      return fromJson(new JSONObject(jsonStr));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
