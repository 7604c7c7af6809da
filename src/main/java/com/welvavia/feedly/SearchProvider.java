/*
 * Serves search suggestions drawn from the stored subscriptions. onCreate opens SharedStorage, and
 * query scores each subscription against the last URI path segment. Matches are sorted from
 * highest score down and returned as rows of a MatrixCursor in the suggestion columns. Insert,
 * delete and update all throw UnsupportedOperationException.
 */
package com.welvavia.feedly;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvavia.feedly.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProvider extends ContentProvider {

  private static final Logger sLog = Logger.getLogger("SearchProvider");
  
  private SharedStorage fStorage;
  
  /**
   * Order must match each row built in query: rank, title, website shown as text, website as URL,
   * feed id as intent extra data, shortcut setting.
   */
  private static final String [] COL_NAMES = {
    BaseColumns._ID,
    SearchManager.SUGGEST_COLUMN_TEXT_1, 
    SearchManager.SUGGEST_COLUMN_TEXT_2,
    SearchManager.SUGGEST_COLUMN_TEXT_2_URL,
    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, 
    SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
  };
  
  
  /**
   * Returning false reports a failed start; the error is only logged.
   */
  @Override
  public boolean onCreate() {
    try {
      sLog.w("onCreate");
      fStorage = new SharedStorage(getContext());
      fStorage.open();
      return true;
    } catch( Exception e ) {
      sLog.e("error opening db", e);
      return false;
    }
  }

  @Override
  public String getType(Uri uri) {
    sLog.w("getType");
    return "vnd.android.cursor.dir/vnd.android.search.suggest";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
    
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * One matching subscription with the score that ranks it.
   */
  private static class MatchingSubscription implements Comparable<MatchingSubscription>{
    private int fScore;
    private String fId;
    private String fTitle;
    private String fWebsite;
    public MatchingSubscription( String id, String title, String website, int score ) {
      fId = id;
      fScore = score;
      fTitle = title;
      fWebsite = website;
    }
    public String feedId() { return fId; }
    public String title() { return fTitle; }
    public String website() { return fWebsite; }
    @Override
    public int compareTo(MatchingSubscription other) {
      // Orders by ascending score; scores are at most 20000, so the subtraction cannot overflow.
      return this.fScore - other.fScore;
    }
  }
  
  /**
   * Scores on the first tier that matches: title prefix 10000, website with the query just after a
   * non-word character 1000, title containing the query 100, website containing it 10. Each score
   * is doubled for favorites. For example, the favorite titled "News Daily" with query "news"
   * scores 20000. Returns null when no tier matches.
   */
  private MatchingSubscription matches(String query, JSONObject f) throws JSONException {
    String title = f.optString("title");
    String website = f.optString("htmlUrl");
    // Missing "favorite" reads as false.
    Boolean faved = f.optBoolean("favorite");
    
    if( website == null ) return null;
    
    int score = -1;
    String lowerWebsite = website.toLowerCase();
    // Only the exact lowercase queries com, net and org skip the website tiers, since nearly every
    // website would match them.
    boolean restrictToWord = 
        query.equals("com")
        || query.equals("net")
        || query.equals("org");
    
    String lowerTitle = ((title == null) ? lowerWebsite : title).toLowerCase(); // normalize,
    String lowerQuery = query.toLowerCase();
    
    if( lowerTitle.startsWith(lowerQuery) ) {
      score = 10000 * ( faved ? 2 : 1);
    } 
    else if( (!restrictToWord ) && lowerWebsite.matches(".*\\W"+Pattern.quote(lowerQuery)+".*") ) { 
      score = 1000  * ( faved ? 2 : 1);
    }
    else if( lowerTitle.contains( lowerQuery ) ) {
      score = 100  * ( faved ? 2 : 1);
    }
    else if( (!restrictToWord ) && lowerWebsite.contains(lowerQuery) ) {
      score = 10  * ( faved ? 2 : 1);
    }

    if( score > 0 ) {
      // getString throws if "id" is missing, which ends the scan in query.
      return new MatchingSubscription( f.getString("id"), title, website, score );
    }
    return null;
  }
  
  /**
   * Suggests the subscriptions that match the last path segment of the URI, best match first.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(COL_NAMES);
    // The last segment is the typed text. The bare SUGGEST_URI_PATH_QUERY segment means nothing
    // was typed, so an empty cursor is returned.
    String query = uri.getLastPathSegment();
    JSONArray subscriptions = fStorage.load(SharedStorage.KEY_SUBSCRIPTIONS, JSONArray.class);
    if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query) || subscriptions == null) {
      return cursor;
    }
    List<MatchingSubscription> found = new ArrayList<MatchingSubscription>();
    try {
      for (int i = 0; i < subscriptions.length(); i++) {
        MatchingSubscription m = matches(query, subscriptions.getJSONObject(i));
        if (m != null) {
          found.add(m);
        }
      }
    } catch (JSONException e) {
      // A malformed entry stops the scan; matches found before it are still returned.
      sLog.e("bad subscriptions", e);
    }
    // Highest score first; Collections.sort is stable, so ties keep their stored order.
    Collections.sort(found, Collections.reverseOrder());
    for (int i = 0; i < found.size(); i++) {
      MatchingSubscription m = found.get(i);
      // The _ID column holds the rank, and suggestions are never made into shortcuts.
      cursor.addRow(new Object[] { i, m.title(), m.website(), m.website(), m.feedId(),
          SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT });
    }
    return cursor;
  }

}
