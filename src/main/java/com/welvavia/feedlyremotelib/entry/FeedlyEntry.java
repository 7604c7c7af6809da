/*
 * Holds one feed item and its nested parts, and converts it to and from org.json objects. toJson
 * writes the scalar fields and asks each nested part (LabeledItem, FeedlyEntryAlternate,
 * FeedlyEntryOrigin, FeedlyEntryContent, FeedlyEntryVisual, FeedlyEntryEnclosure) for its own
 * toJson; fromJson reverses this through their static fromJson methods, and fromJsonString parses
 * the text first. Flags and counters are written only when set, and fromJson falls back to the
 * same defaults, so a round trip keeps them. score ranks an entry by its age, engagement, favorite
 * flag and read flag, and compareTo sorts by that score with the highest first.
 */
package com.welvavia.feedlyremotelib.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlyEntry implements Comparable<FeedlyEntry>, Serializable {
  
  private String fTitle;
  // The id of this item.
  private String fId;
  private List<LabeledItem> fCategories;
  private Date fPublished;
  private List<FeedlyEntryAlternate> fAlternate;
  private String fAuthor;
  private FeedlyEntryOrigin fOrigin;
  private List<FeedlyEntryEnclosure> fEnclosure;
  private EFeedlyEntryState fState;
  private String fImageLocation;
  private int fEngagement;
  private FeedlyEntryContent fContent;
  private FeedlyEntryContent fSummary;
  private FeedlyEntryVisual fVisual;
  private List<String> fImageUrls;
  private boolean fAutoTransition;
  private boolean fFavorite;
  private int fTextBackground;
  private boolean fRead;
  
  public static final byte IMAGE_AVAILABLE = 0;
  public static final byte IMAGE_UNAVAILABLE = 1;
  public static final byte IMAGE_LOADING = 2;

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String title) {
    fTitle = title;
  }

  public String getId() {
    return fId;
  }

  public void setId(String id) {
    fId = id;
  }

  public List<LabeledItem> getCategories() {
    return fCategories;
  }

  public void setCategories(List<LabeledItem> categories) {
    fCategories = categories;
  }

  public Date getPublished() {
    return fPublished;
  }

  public void setPublished(Date published) {
    fPublished = published;
  }

  public List<FeedlyEntryAlternate> getAlternate() {
    return fAlternate;
  }

  public void setAlternate(List<FeedlyEntryAlternate> alternate) {
    fAlternate = alternate;
  }

  public String getAuthor() {
    return fAuthor;
  }

  public void setAuthor(String author) {
    fAuthor = author;
  }

  public FeedlyEntryOrigin getOrigin() {
    return fOrigin;
  }

  public void setOrigin(FeedlyEntryOrigin origin) {
    fOrigin = origin;
  }

  public List<FeedlyEntryEnclosure> getEnclosure() {
    return fEnclosure;
  }

  public void setEnclosure(List<FeedlyEntryEnclosure> enclosure) {
    fEnclosure = enclosure;
  }

  public EFeedlyEntryState getState() {
    return fState;
  }

  public void setState(EFeedlyEntryState state) {
    fState = state;
  }

  public String getImageLocation() {
    return fImageLocation;
  }

  public void setImageLocation(String imageLocation) {
    fImageLocation = imageLocation;
  }
  
  public int getEngagement() {
    return fEngagement;
  }

  public void setEngagement(int engagement) {
    fEngagement = engagement;
  }

  public FeedlyEntryContent getContent() {
    return fContent;
  }

  public void setContent(FeedlyEntryContent content) {
    fContent = content;
  }

  public FeedlyEntryContent getSummary() {
    return fSummary;
  }

  public void setSummary(FeedlyEntryContent summary) {
    fSummary = summary;
  }

  public List<String> getImageUrls() {
    return fImageUrls;
  }

  public void setImageUrls(List<String> imageUrls) {
    fImageUrls = imageUrls;
  }

  public boolean getAutoTransition() {
    return fAutoTransition;
  }

  public void setAutoTransition(boolean autoTransition) {
    fAutoTransition = autoTransition;
  }

  public boolean getFavorite() {
    return fFavorite;
  }

  public void setFavorite(boolean favorite) {
    fFavorite = favorite;
  }
  
  public boolean getRead() {
    return fRead;
  }

  public void setRead(boolean read) {
    fRead = read;
  }
  
  public int getTextBackground() {
    return fTextBackground;
  }

  public void setTextBackground(int textBackground) {
    fTextBackground = textBackground;
  }

  @Override
  public String toString() {
    return fTitle + "[" + fId + "] (" + fState + ")";
  }
  
  public JSONObject toJson() {
    try {
      JSONObject obj = new JSONObject();
      // JSONObject.put removes the key when the value is null, so a null title, id or author
      // leaves no key, and fromJson's optString(..., null) reads it back as null.
      obj.put("title", fTitle);
      obj.put("id", fId);
      // published is read without a null check, so toJson, and score as well, need a date to be
      // set; fromJson likewise fails when the key is missing.
      obj.put("published", fPublished.getTime());
      obj.put("author", fAuthor);
      // A null state is left out, and fromJson turns a missing state into READY.
      if (fState != null) {
        obj.put("state", fState.toString());
      }
      obj.put("imageLocation", fImageLocation);
      obj.put("author", fAuthor);
      obj.put("engagement", fEngagement);
      // The read, autoTransition and favorite flags and textBackground are written only when they
      // are true or nonzero. fromJson's optBoolean and optInt default to false and 0, so leaving
      // them out does not change the round trip.
      if (fRead) {
        obj.put("read", fRead);
      }
      // Each list is written only when it is non-null. A missing key leaves the field null after
      // fromJson, while an empty array gives an empty list, so the two cases stay distinct.
      if (fCategories != null) {
        JSONArray categories = new JSONArray();
        for (LabeledItem li : fCategories) {
          categories.put(li.toJson());
        }
        obj.put("categories", categories);
      }
      if (fAlternate != null) {
        JSONArray alt = new JSONArray();
        for (FeedlyEntryAlternate alternate : fAlternate) {
          alt.put(alternate.toJson());
        }
        obj.put("alternate", alt);
      }
      if (fOrigin != null) {
        obj.put("origin", fOrigin.toJson());
      }
      if (fContent != null) {
        obj.put("content", fContent.toJson());
      }
      if (fSummary != null) {
        obj.put("summary", fSummary.toJson());
      }
      if (fVisual != null) {
        obj.put("visual", fVisual.toJson());
      }
      if (fEnclosure != null) {
        JSONArray enc = new JSONArray();
        for (FeedlyEntryEnclosure encl : fEnclosure) {
          enc.put(encl.toJson());
        }
        obj.put("enclosure", enc);
      }
      if (fImageUrls != null) {
        JSONArray array = new JSONArray();
        for (String str : fImageUrls) {
          array.put(str);
        }
        obj.put("imageUrls", array);
      }
      if (fAutoTransition) {
        obj.put("autoTransition", true);
      }
      if (fFavorite) {
        obj.put("favorite", true);
      }
      if (fTextBackground != 0) {
        obj.put("textBackground", fTextBackground);
      }
      return obj;
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public static FeedlyEntry fromJson(JSONObject obj) {
    try {
      FeedlyEntry fe = new FeedlyEntry();
      fe.setTitle(obj.optString("title", null));
      fe.setId(obj.optString("id", null));
      // getLong throws JSONException when "published" is missing or not a number, and the catch
      // below rethrows it as a RuntimeException.
      fe.setPublished(new Date(obj.getLong("published")));
      fe.setAuthor(obj.optString("author", null));
      // A name that matches no constant makes valueOf throw IllegalArgumentException, which the
      // JSONException catch does not handle.
      fe.setState(EFeedlyEntryState.valueOf(
          obj.optString("state", EFeedlyEntryState.READY.toString())));
      fe.setImageLocation(obj.optString("imageLocation", null));
      fe.setEngagement(obj.optInt("engagement", 0));
      fe.setAutoTransition(obj.optBoolean("autoTransition"));
      fe.setTextBackground(obj.optInt("textBackground"));
      fe.setFavorite(obj.optBoolean("favorite"));
      fe.setRead(obj.optBoolean("read"));
      
      JSONArray categories = obj.optJSONArray("categories");
      if (categories != null) {
        // Elements that are not JSON objects are skipped here, whereas alternate and enclosure
        // below use getJSONObject, which throws on such elements.
        fe.setCategories(new ArrayList<LabeledItem>());
        for (int i = 0; i < categories.length(); i++) {
          Object labeledItem = categories.get(i);
          if (labeledItem instanceof JSONObject) {
            fe.getCategories().add(LabeledItem.fromJson((JSONObject)labeledItem));
          }
        }
      }
      
      JSONArray alt = obj.optJSONArray("alternate");
      if (alt != null) {
        fe.setAlternate(new ArrayList<FeedlyEntryAlternate>());
        for (int i = 0; i < alt.length(); i++) {
          fe.getAlternate().add(FeedlyEntryAlternate.fromJson(alt.getJSONObject(i)));
        }
      }
      
      JSONObject origin = obj.optJSONObject("origin");
      if (origin != null) {
        fe.setOrigin(FeedlyEntryOrigin.fromJson(origin));
      }
      
      JSONObject content = obj.optJSONObject("content");
      if (content != null) {
        fe.setContent(FeedlyEntryContent.fromJson(content));
      }
      
      JSONObject summary = obj.optJSONObject("summary");
      if (summary != null) {
        fe.setSummary(FeedlyEntryContent.fromJson(summary));
      }
      
      JSONObject visual = obj.optJSONObject("visual");
      if (visual != null) {
        fe.setVisual(FeedlyEntryVisual.fromJson(visual));
      }
      
      JSONArray enc = obj.optJSONArray("enclosure");
      if (enc != null) {
        fe.setEnclosure(new ArrayList<FeedlyEntryEnclosure>());
        for (int i = 0; i < enc.length(); i++) {
          fe.getEnclosure().add(FeedlyEntryEnclosure.fromJson(enc.getJSONObject(i)));
        }
      }
      
      JSONArray imageUrls = obj.optJSONArray("imageUrls");
      if (imageUrls != null) {
        fe.setImageUrls(new ArrayList<String>());
        for (int i = 0; i < imageUrls.length(); i++) {
          fe.getImageUrls().add(imageUrls.getString(i));
        }
      }
      
      return fe;
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public static FeedlyEntry fromJsonString(String jsonStr) {
    try {
      // Only the parse can reach this catch, because fromJson wraps its own JSONException.
      return fromJson(new JSONObject(jsonStr));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * The score is recomputed from the clock on every call, so the same entry drifts lower as hours
   * pass.
   */
  public int score() {
    int score = 0;
    // hours since publication
    int hourDiff =
        Math.max(0, (int)(
            (System.currentTimeMillis() - fPublished.getTime()) / 3600 / 1000));

    // Integer division truncates the age to whole hours, and the max clamps a future date to 0.
    // The base tiers are 12000 for 0 to 1 hours, 10200 up to 6, 10100 up to 12, 10000 under 36,
    // 5000 under 72, 2000 under 168 and 1000 under 720. After that it is 800 minus each hour past
    // 720, so 1000 hours gives 520 and 1520 hours gives 0.
    if (hourDiff <= 1) {
      score = 12000;
    } else if (hourDiff <= 6) {
      score = 10200;
    } else if (hourDiff <= 12) {
      score = 10100;
    } else if (hourDiff < 36) {
      score = 10000;
    } else if (hourDiff < 72) {
      score = 5000;
    } else if (hourDiff < 168) { // 7 days
      score = 2000;
    } else if (hourDiff < 720) { // 30 days
      score = 1000;
    } else {
      score = Math.max(800 - (hourDiff - 720), 0); // 1 point less for every hour
    }

    if (fEngagement > 0) {
      // Engagement is divided by whole days of age plus one. For example, 100 at 30 hours gives
      // 100 / 2 = 50 with no boosts, for a total of 10050.
      int engagementScore = fEngagement / (hourDiff / 24 + 1);
      // Boost for the first two hours.
      engagementScore *= hourDiff < 2 ? 4 : 1; 
      // Boost for the first day
      engagementScore *= hourDiff < 24 ? 2 : 1;
      // Boost for the first 12 hours
      engagementScore *= hourDiff < 12 ? 3 : 1;
      // Boost for the first four hours.
      engagementScore *= hourDiff < 4 ? 2 : 1;
      // The boosts multiply together. At hour 1, an engagement of 100 becomes 100 x 4 x 2 x 3 x 2
      // = 4800, which on top of 12000 gives 16800; at hour 3 the factor is 12.
      score += engagementScore;
    }
    
    // Favorite doubles the score after engagement is added, and read then divides it, so a
    // favorite, read entry at 16800 ends at 33600 / 100 = 336.
    if (fFavorite) {
      score *= 2;
    }
    
    // read articles sink to the bottom
    if (fRead) {
      score /= 100;
    }
    
    // The floor keeps every score at least 1, for example a read entry whose divided score
    // truncates to 0.
    return Math.max(score, 1);
  }
  
  @Override
  public int compareTo(FeedlyEntry another) {
    // Subtracting this score from the other's puts higher scores first, and both scores are
    // recomputed for each comparison.
    return another.score() - score(); 
  }
  
  public FeedlyEntryVisual getVisual() {
    return fVisual;
  }

  public void setVisual(FeedlyEntryVisual visual) {
    fVisual = visual;
  }
}
