/*
 * Stores the settings, cached feed entries and image files for each home-screen widget. Each
 * widget id gets one lazily created instance, kept in a static SparseArray and backed by a
 * SharedPreferences file named "widget_" plus the id. Id 0 serves as a shared store that holds the
 * set of configured widget ids and the promotion counters. Entries and viewed ids are saved as
 * JSON arrays and cached in memory after the first write or load. Image files are named with the
 * widget id, a separator and a hash of a key, so the cleanup methods and delete() can match files
 * to widgets by prefix.
 */
package com.welvavia.feedly.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.welvavia.feedlyremotelib.Logger;
import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to hold configuration data about each widget
 *
 */
public class FeedlyWidgetData {

  private static final Logger sLog = Logger.getLogger("widget.data");

  /**
   * Process-wide cache of instances, keyed by widget id. Because of it, every caller asking for
   * the same id shares the same in-memory entry and viewed-id lists until delete() removes the
   * instance.
   */
  private static final SparseArray<FeedlyWidgetData> fWidgetData = new SparseArray<FeedlyWidgetData>();

  /**
   * Returns the cached instance or creates and registers a new one, so the preferences file is
   * opened at most once per id for as long as the instance is cached.
   */
  public static FeedlyWidgetData getWidgetData(Context context, int widgetId) {
    FeedlyWidgetData data = fWidgetData.get(widgetId);
    if (data == null) {
      sLog.w("**** creating widget[", widgetId, "] data model object ****");
      data = new FeedlyWidgetData(context, widgetId);
      fWidgetData.put(widgetId, data);
    }
    return data;
  }

  /**
   * Data that is global from the widgets
   */
  public static FeedlyWidgetData getSharedWidgetData(Context context) {
    // Uses widget id 0, so the shared values live in the preferences file "widget_0" and its image
    // prefix is "0_".
    return getWidgetData(context, 0);
  }

  /**
   * A null value means not loaded yet, so getFeedlyEntries() will read from preferences on its
   * next call.
   */
  private LinkedList<FeedlyEntry> fEntries;
  private LinkedList<String> fViewedEntryIds;
  private final int fWidgetId;
  private final String fWidgetFilePrefix;
  private final SharedPreferences fPrefs;

  /**
   * The separator keeps prefixes distinct: widget 1 gets "1_", which does not match files of
   * widget 12, whose names start with "12_".
   */
  private static final String FILE_SEP = "_";

  private FeedlyWidgetData(Context context, int appWidgetId) {
    fWidgetId = appWidgetId;
    fWidgetFilePrefix = fWidgetId + FILE_SEP;
    fPrefs = context.getSharedPreferences("widget_" + appWidgetId, Context.MODE_PRIVATE);
  }

  /**
   * Updates the in-memory cache before persisting. A null list writes a null string, which
   * getFeedlyEntries() later reads as no stored entries.
   */
  public void setGoogleEntries(LinkedList<FeedlyEntry> entries) {
    checkAccess();
    this.fEntries = entries;
    String jsonStr = null;
    if (entries != null) {
      JSONArray array = new JSONArray();
      for (FeedlyEntry entry : entries) {
        array.put(entry.toJson());
      }
      jsonStr = array.toString();
    }
    long ms = System.currentTimeMillis();
    persist(fPrefs.edit().putString("entries", jsonStr));
    sLog.v("widget[", fWidgetId, "][entries] (written in ", System.currentTimeMillis() - ms, "ms = ", jsonStr);
  }

  /**
   * Serves the cached list if present. Otherwise it parses the stored JSON and caches the result.
   * When nothing is stored it returns null and leaves the cache empty, so the next call tries
   * again. Malformed JSON is rethrown as an unchecked RuntimeException.
   */
  public LinkedList<FeedlyEntry> getFeedlyEntries() {
    checkAccess();
    LinkedList<FeedlyEntry> entries = fEntries;
    if (entries == null) {
      sLog.i("widget[", fWidgetId, "]: loading entries from preferences file");
      String rawEntries = fPrefs.getString("entries", null);
      if (rawEntries != null) {
        try {
          JSONArray array = new JSONArray(rawEntries);
          entries = new LinkedList<FeedlyEntry>();
          for (int i = 0; i < array.length(); i++) {
            entries.add(FeedlyEntry.fromJson(array.getJSONObject(i)));
          }
          this.fEntries = entries;
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
      } else {
        sLog.i("widget[", fWidgetId, "]: no entries");
      }
    }
    return entries;
  }

  public void setCurrentArticlePos(int position) {
    checkAccess();
    persist(fPrefs.edit().putInt("currentArticlePos", position));
    sLog.i("widget[", fWidgetId, "][currentArticlePos] = ", position);
  }

  public int getCurrentArticlePos() {
    checkAccess();
    // -1 is the value returned when no position has been stored.
    return fPrefs.getInt("currentArticlePos", -1);
  }

  public void setLauncherTileHeight(int launcherTileHeight) {
    checkAccess();
    persist(fPrefs.edit().putInt("launcherTileHeight", launcherTileHeight));
    sLog.i("widget[", fWidgetId, "][launcherTileHeight] = ", launcherTileHeight);
  }

  public int getLauncherTileHeight() {
    checkAccess();
    return fPrefs.getInt("launcherTileHeight", -1);
  }

  public void setCardType(ECardType cardType) {
    checkAccess();
    persist(fPrefs.edit().putString("cardType", cardType.toString()));
    sLog.i("widget[", fWidgetId, "][cardType] = ", cardType);
  }

  public ECardType getCardType() {
    checkAccess();
    String state = fPrefs.getString("cardType", null);
    // Stores the enum by name. valueOf throws IllegalArgumentException if the stored name matches
    // no ECardType constant.
    return state != null ? ECardType.valueOf(state) : null;
  }

  public void setState(EWidgetState newState) {
    checkAccess();
    persist(fPrefs.edit().putString("state", newState.toString()));
    sLog.i("widget[", fWidgetId, "][state] = ", newState);
  }

  public EWidgetState getState() {
    checkAccess();
    String state = fPrefs.getString("state", null);
    return state != null ? EWidgetState.valueOf(state) : null;
  }

  public void setCategory(String category) {
    checkAccess();
    persist(fPrefs.edit().putString("category", category));
    sLog.i("widget[", fWidgetId, "][category] = ", category);
  }

  public String getCategory() {
    checkAccess();
    return fPrefs.getString("category", null);
  }

  public void setArticleLastUpdated(Date date) {
    checkAccess();
    // A null date is stored as 0, and the getter then returns new Date(0) rather than null, so an
    // unset value reads as the epoch.
    persist(fPrefs.edit().putLong("articleLastUpdated", date != null ? date.getTime() : 0L));
    sLog.i("widget[", fWidgetId, "][articleLastUpdated] = ", date);
  }

  public Date getArticleLastUpdated() {
    checkAccess();
    long time = fPrefs.getLong("articleLastUpdated", 0L);
    return new Date(time);
  }

  public void setLastRefreshed(Date date) {
    checkAccess();
    persist(fPrefs.edit().putLong("lastRefreshed", date != null ? date.getTime() : 0L));
    sLog.i("widget[", fWidgetId, "][lastRefreshed] = ", date);
  }

  public Date getLastRefreshed() {
    checkAccess();
    long time = fPrefs.getLong("lastRefreshed", 0L);
    return new Date(time);
  }

  public void setErrorMessage(String error) {
    checkAccess();
    persist(fPrefs.edit().putString("errorMessage", error));
    sLog.i("widget[", fWidgetId, "][errorMessage] = ", error);
  }

  public String getErrorMessage() {
    checkAccess();
    return fPrefs.getString("errorMessage", null);
  }

  /**
   * Loads lazily like getFeedlyEntries() and may return null. An empty list passed to the setter
   * stays cached as empty, but it is persisted as null, so after the cache is lost this returns
   * null instead.
   */
  public LinkedList<String> getViewedEntryIds() {
    checkAccess();
    if (fViewedEntryIds == null) {
      String rawStr = fPrefs.getString("viewedEntryIds", null);
      if (rawStr != null) {
        try {
          JSONArray array = new JSONArray(rawStr);
          fViewedEntryIds = new LinkedList<String>();
          for (int i = 0; i < array.length(); i++) {
            fViewedEntryIds.add(array.getString(i));
          }
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
      }
    }
    sLog.i("retrieved widget[", fWidgetId, "][viewedEntryIds] = ", fViewedEntryIds);
    return fViewedEntryIds;
  }

  /**
   * Null and empty lists are both written as a null string. Only a non-empty list is serialized as
   * a JSON array of ids.
   */
  public void setViewedEntryIds(LinkedList<String> list) {
    checkAccess();
    String jsonStr = null;
    if (list != null && !list.isEmpty()) {
      JSONArray array = new JSONArray();
      for (String entry : list) {
        array.put(entry);
      }
      jsonStr = array.toString();
    }
    this.fViewedEntryIds = list;
    long ms = System.currentTimeMillis();
    persist(fPrefs.edit().putString("viewedEntryIds", jsonStr));
    sLog.i("widget[", fWidgetId, "][viewedEntryIds] = ", jsonStr, " written in ", System.currentTimeMillis() - ms, "ms");
  }

  /**
   * Does a read-modify-write on the shared set, so registering an id twice leaves one copy in the
   * set.
   */
  public static void addConfiguredWidgetId(Context context, int appWidgetId) {
    checkAccess();
    FeedlyWidgetData data = getSharedWidgetData(context);
    Set<String> widgetIds = data.getSet("widgetIds");
    if (widgetIds == null) {
      widgetIds = new HashSet<String>();
    }
    widgetIds.add(String.valueOf(appWidgetId));
    data.putSet("widgetIds", widgetIds);
    sLog.i("widgets = ", widgetIds);
  }

  /**
   * The array follows HashSet iteration order, not registration order. A stored value that is not
   * a number makes Integer.parseInt throw NumberFormatException.
   */
  public static int[] getConfiguredWidgetIds(Context context) {
    checkAccess();
    FeedlyWidgetData model = getSharedWidgetData(context);
    Set<String> widgetIds = model.getSet("widgetIds");
    if (widgetIds == null) {
      return new int[0];
    }
    int[] ids = new int[widgetIds.size()];
    int i = 0;
    for (String id : widgetIds) {
      ids[i++] = Integer.parseInt(id);
    }
    return ids;
  }

  /**
   * Promotion values are global, so they are kept on the shared id-0 instance rather than on this
   * widget.
   */
  public static void setPromotionNum(Context context, int num) {
    checkAccess();
    FeedlyWidgetData data = getSharedWidgetData(context);
    persist(data.fPrefs.edit().putInt("promotionNum", num));
    sLog.i("widget[", data.fWidgetId, "][promotionNum] = ", num);
  }

  public static int getPromotionNum(Context context) {
    checkAccess();
    FeedlyWidgetData data = getSharedWidgetData(context);
    // -1 is the value returned when no promotion number has been stored.
    return data.fPrefs.getInt("promotionNum", -1);
  }

  public static void setLastPromotionDate(Context context, Date date) {
    checkAccess();
    FeedlyWidgetData data = getSharedWidgetData(context);
    persist(data.fPrefs.edit().putLong("lastPromotionDate", date != null ? date.getTime() : 0L));
    sLog.i("widget[", data.fWidgetId, "][lastPromotionDate] = ", date);
  }

  public static Date getLastPromotionDate(Context context) {
    checkAccess();
    FeedlyWidgetData data = getSharedWidgetData(context);
    long time = data.fPrefs.getLong("lastPromotionDate", 0L);
    return new Date(time);
  }

  public void setRefreshInterval(int minutes) {
    checkAccess();
    sLog.i("widget[", fWidgetId, "][refreshInterval] = ", minutes);
    persist(fPrefs.edit().putInt("refreshInterval", minutes));
  }

  public int getRefreshInterval() {
    checkBackgroundAccess();
    return fPrefs.getInt("refreshInterval", -1);
  }

  /**
   * Writes the bytes to "widget/<prefix><hash>" under the app's external files directory,
   * overwriting any earlier file for the same key. It returns the absolute path, or null if the
   * directory cannot be created or the write throws.
   */
  public String writeImageFile(Context context, String key, byte[] bytes) {
    checkBackgroundAccess();
    File dir = new File(context.getExternalFilesDir(null), "widget");
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        return null;
      }
    }
    OutputStream stream = null;
    String fname = widgetKey(key);
    try {
      File file = new File(dir, fname);
      stream = new BufferedOutputStream(new FileOutputStream(file));
      stream.write(bytes);
      stream.flush();
      stream.close();
      sLog.d("widget[", fWidgetId, "][", key, "]: wrote image at ", file.getAbsolutePath());
      return file.getAbsolutePath();
    } catch (Exception e) {
      sLog.e("widget[", fWidgetId, "]: error writing image for ", key, e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    return null;
  }

  /**
   * Deletes only this widget's image files whose names do not match any key in data. Files
   * belonging to other widgets are left alone and counted as retained.
   */
  public void removeStaleImages(Context context, Collection<String> data) {
    File dir = new File(context.getExternalFilesDir(null), "widget");
    Set<String> keys = new HashSet<String>();
    // Hashes each key the same way writeImageFile names files, so names can be compared directly
    // with the keys set.
    for (String id : data) {
      keys.add(widgetKey(id));
    }

    if (dir.exists()) {
      int keep = 0;
      int remove = 0;
      for (File file : dir.listFiles()) {
        if (file.getName().startsWith(fWidgetFilePrefix)
            && !keys.contains(file.getName())) {
          sLog.w("removing stale image file ", file.getAbsolutePath());
          file.delete();
          remove++;
        } else {
          sLog.d("retaining image file ", file.getAbsolutePath());
          keep++;
        }
      }
      sLog.i("stale image file cleanup: ", remove, " removed, ", keep, " retained");
    }
  }

  /**
   * Deletes every image file whose name starts with none of the given ids followed by the
   * separator. For example, with ids {"5","12"}, "12_x" is kept and "7_x" is removed.
   */
  public void removeStaleWidgetImages(Context context, Collection<String> widgetIds) {
    File dir = new File(context.getExternalFilesDir(null), "widget");
    if (dir.exists()) {
      int keep = 0;
      int remove = 0;
      for (File file : dir.listFiles()) {
        // Here found means no live widget owns the file, which is the condition for deleting it.
        boolean found = true;
        for (String widgetId : widgetIds) {
          if (file.getName().startsWith(widgetId + FILE_SEP)) {
            found = false;
            break;
          }
        }
        if (found) {
          sLog.w("removing image file for stale widget ", file.getAbsolutePath());
          file.delete();
          remove++;
        } else {
          sLog.d("retaining image file for widget ", file.getAbsolutePath());
          keep++;
        }
      }
      sLog.i("stale widget image file cleanup: ", remove, " removed, ", keep, " retained");
    }
  }

  /**
   * Removes the single image file written for key by this widget, if the directory and file exist.
   */
  public void cleanup(Context context, String key) {
    File dir = new File(context.getExternalFilesDir(null), "widget");
    if (dir.exists()) {
      File file = new File(dir, widgetKey(key));
      if (file.exists()) {
        file.delete();
        sLog.d(key, ": discarding image file ", file.getAbsolutePath());
      } else {
        sLog.d(key, ": no image file");
      }
    }
  }

  /**
   * Builds the file name from this widget's prefix and FeedlyWidgetUtils.shaHash(key): for widget
   * 12 the name is "12_" followed by the hash.
   */
  private String widgetKey(String key) {
    return fWidgetFilePrefix + FeedlyWidgetUtils.shaHash(key);
  }

  /**
   * Clears the preferences through the editor, then deletes the preferences XML and its .bak copy
   * by path. Next it removes this widget's images, takes its id out of the shared set and purges
   * images of widgets no longer in that set. Last it drops the cached instance, so a later
   * getWidgetData() for this id builds a fresh object.
   */
  public void delete(Context context) {
    checkAccess();
    sLog.i("deleting widget[", fWidgetId, "]");
    persist(fPrefs.edit().clear());

    // delete prefs file
    File prefsFile = new File("/data/data/" + context.getPackageName()
        + "/shared_prefs/widget_" + fWidgetId + ".xml");
    prefsFile.delete();
    prefsFile = new File("/data/data/" + context.getPackageName()
        + "/shared_prefs/widget_" + fWidgetId + ".xml.bak");
    prefsFile.delete();

    File dir = new File(context.getExternalFilesDir(null), "widget");
    if (dir.exists()) {
      for (File file : dir.listFiles()) {
        if (file.getName().startsWith(fWidgetFilePrefix)) {
          file.delete();
        }
      }
    }

    // The id is only removed, and the stale-image purge only run, when the shared set exists.
    FeedlyWidgetData sharedData = getSharedWidgetData(context);
    Set<String> widgetIds = sharedData.getSet("widgetIds");
    if (widgetIds != null) {
      widgetIds.remove(String.valueOf(fWidgetId));
      sharedData.putSet("widgetIds", widgetIds);
      removeStaleWidgetImages(context, widgetIds);
    }
    sLog.i("widgets = ", widgetIds);

    fWidgetData.delete(fWidgetId);
  }

  /**
   * Joins the values with "~~" and strips the trailing separator, so {"5","12"} becomes "5~~12" or
   * "12~~5" depending on set order. An empty set is stored as "", which getSet() reads back as
   * null.
   */
  private void putSet(String key, Set<String> value) {
    checkAccess();
    SharedPreferences.Editor editor = fPrefs.edit();
    sLog.e("putSet:", key, ": ", value);
    StringBuilder builder = new StringBuilder();
    if (!value.isEmpty()) {
      Iterator<String> iter = value.iterator();
      while (iter.hasNext()) {
        builder.append(iter.next()).append("~~");
      }
      builder.delete(builder.length() - 2, builder.length());
    }
    persist(editor.putString(key, builder.toString()));
  }

  /**
   * Returns a new HashSet on each call, or null for a missing or empty value. Callers must call
   * putSet() for their changes to persist.
   */
  private Set<String> getSet(String key) {
    checkAccess();
    Set<String> value = null;
    String string = fPrefs.getString(key, null);
    if (string != null && string.length() != 0) {
      value = new HashSet<String>();
      String[] nums = string.split("~~");
      for (String num : nums) {
        value.add(num);
      }
    }
    return value;
  }

  /**
   * On the branch using apply(), the in-memory preferences change at once and disk writes happen
   * asynchronously, so the timings logged by the setters do not include the disk write. commit()
   * writes synchronously.
   */
  @SuppressLint("NewApi")
  private static void persist(SharedPreferences.Editor edit) {
    if (FeedlyWidgetUtils.sIsApi9) {
      edit.apply();
    } else {
      edit.commit();
    }
  }

  private static void checkAccess() {
  }

  private static void checkBackgroundAccess() {
  }
}
