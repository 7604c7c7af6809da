/*
 * Holds image metadata (height, width, expiration date, URL, edge cache URL and content type) and
 * converts it to and from org.json objects. Unlike the other parts, toJson declares JSONException,
 * which FeedlyEntry.toJson catches and rethrows unchecked, and it writes fields only when they are
 * set.
 */
package com.welvavia.feedlyremotelib.entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "visual": {
            "height": 160,
            "width": 256,
            "expirationDate": 1405251000000,
            "processor": "gimme-blogspot",
            "url": "...",
            "edgeCacheUrl": "...",
            "contentType": "image/jpeg"
        }
 *
 */
public class FeedlyEntryVisual {

  private int fHeight;
  private int fWidth;
  private long fExpirationDate;
  private String fUrl;
  private String fEdgeCacheUrl;
  private String fContentType;
  
  public long getExpirationDate() {
    return fExpirationDate;
  }

  public void setExpirationDate(long expirationDate) {
    fExpirationDate = expirationDate;
  }

  public int getHeight() {
    return fHeight;
  }
  
  public void setHeight(int height) {
    fHeight = height;
  }
  
  public int getWidth() {
    return fWidth;
  }
  
  public void setWidth(int width) {
    fWidth = width;
  }
  
  public String getUrl() {
    return fUrl;
  }
  
  public void setUrl(String url) {
    fUrl = url;
  }
  
  public String getEdgeCacheUrl() {
    return fEdgeCacheUrl;
  }

  public void setEdgeCacheUrl(String edgeCacheUrl) {
    fEdgeCacheUrl = edgeCacheUrl;
  }

  public String getContentType() {
    return fContentType;
  }

  public void setContentType(String contentType) {
    fContentType = contentType;
  }
  
  /**
   * Zero or negative sizes and dates and a null URL or content type are left out, so fromJson reads
   * them back as 0 or as an empty string.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    // Because of the > 0 tests, a negative height, width or expiration date becomes 0 after toJson
    // and then fromJson; for example, a width of -1 is dropped and read back as 0.
    if (fHeight > 0) {
      obj.put("height",  fHeight);
    }
    if (fWidth > 0) {
      obj.put("width",  fWidth);
    }
    if (fExpirationDate > 0) {
      obj.put("expirationDate",  fExpirationDate);
    }
    if (fUrl != null) {
      obj.put("url",  fUrl);
    }
    if (fEdgeCacheUrl != null) {
      obj.put("edgeCacheUrl",  fEdgeCacheUrl);
    }
    if (fContentType != null) {
      obj.put("contentType",  fContentType);
    }
    return obj;
  }
  
  public static FeedlyEntryVisual fromJson(JSONObject obj) {
    FeedlyEntryVisual fev =  new FeedlyEntryVisual();
    // optInt and optLong default to 0, which matches what toJson leaves out, so a fresh instance
    // reads back with the same numbers.
    fev.setHeight(obj.optInt("height", 0));
    fev.setWidth(obj.optInt("width", 0));
    fev.setExpirationDate(obj.optLong("expirationDate", 0));
    // optString without a default gives a non-null value for a missing key, unlike the null
    // defaults in the other parts. A null URL is therefore non-null after a round trip, and a
    // later toJson writes the key.
    fev.setUrl(obj.optString("url"));
    fev.setEdgeCacheUrl(obj.optString("edgeCacheUrl"));
    fev.setContentType(obj.optString("contentType"));
    return fev;
  }
}
