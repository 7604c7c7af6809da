/*
 * Base for the app's outside services, giving each a hosting Activity, the shared preferences, a
 * worker pool and the UI thread. Between init and uninit it listens to preference changes and
 * counts those touching the keys a subclass returns from myPreferenceKeys. When
 * preferencesMayHaveChanged finds a nonzero count it runs validatePreferenceChange, which
 * subclasses override and which should call preferenceChangeClear once satisfied. alertFix and
 * actionOpenPreferences send the user to the preferences screen, whose result the owner can route
 * back into preferencesMayHaveChanged.
 */
package com.welvavia.feedly.streets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Prefs;
import com.welvavia.feedly.R;
import com.welvavia.feedly.action.ShowPreferencesAction;
import com.welvavia.feedly.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class Service implements SharedPreferences.OnSharedPreferenceChangeListener {

  private List<Reply<?>> mQueuedReplies;
  private final static Reply<?>[] EMPTY_REPLIES = new Reply<?>[0];

  /**
   * Number of changes to this service's keys since the last clear or init; above zero means
   * validation is pending.
   */
  private int mConfigModCount = 0;
  private boolean mbAvailable;
  final Logger LOG = Logger.getLogger(getClass());
  private Activity fCtx;

  protected Service() {
  }

  public void setContext(Activity ctx) {
    fCtx = ctx;
  }

  /**
   * Resetting here drops any count left over from before a previous uninit.
   */
  public void init() {
    mbAvailable = true;
    getPrefs().registerListener(this);
    mConfigModCount = 0;
  }

  public void uninit() {
    mbAvailable = false;
    getPrefs().unregisterListener(this);
  }

  public boolean isAvailable() {
    return mbAvailable;
  }

  protected void preferenceDidChange(String key) {
    mConfigModCount++;
    LOG.i("preference ", key, " was changed: ", mConfigModCount);
  }

  protected boolean hasChangedPreference() {
    return mConfigModCount > 0;
  }

  public FeedlyPreferences getPrefs() {
    return FeedlyPreferences.INSTANCE;
  }

  public Context getApplicationContext() {
    return fCtx;
  }

  protected Activity getContext() {
    return fCtx;
  }

  protected void queue(Runnable runnable) {
    Tasker.getInstance().execute(runnable);
  }

  /**
   * Collects a reply; the collected replies are handed out by queuedReplies().
   */
  protected void queue(Reply<?> r) {
    // The list is created on first use, so services that never queue replies hold none.
    if (mQueuedReplies == null) {
      mQueuedReplies = new ArrayList<Reply<?>>(4);
    }
    mQueuedReplies.add(r);
  }

  protected Reply<?>[] queuedReplies() {
    // An empty or never-used list returns the shared empty array; otherwise toArray allocates a
    // new array, so the shared one is never filled, and the list is cleared so each reply is
    // handed out once.
    Reply<?>[] replies = EMPTY_REPLIES;
    if (mQueuedReplies == null || mQueuedReplies.size() == 0) {
      return replies;
    }
    replies = mQueuedReplies.toArray(replies);
    mQueuedReplies.clear();
    return replies;
  }

  protected void ui(Runnable runnable) {
    // Requires setContext to have been called first; the same holds for msg and the alert methods.
    fCtx.runOnUiThread(runnable);
  }

  protected void validatePreferenceChange() {
    preferenceChangeClear();
  }
  
  protected void preferenceChangeClear() {
    mConfigModCount = 0;
  }

  public void preferencesMayHaveChanged() {
    if (!isAvailable()) {
      return;
    }
    if (hasChangedPreference()) {
      validatePreferenceChange();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    String[] keys = myPreferenceKeys();
    if (keys == null) {
      return;
    }
    // A key listed twice in myPreferenceKeys is counted twice, and a null list ignores every
    // change.
    for (String myKey : keys) {
      if (myKey.equals(key)) {
        preferenceDidChange(key);
      }
    }
  }

  protected void alertFix(String text) {
    AlertDialog.Builder builder = new AlertDialog.Builder(fCtx);
    builder.setMessage(text).setCancelable(true)
        .setTitle(R.string.title_preferences)
        .setPositiveButton(R.string.btn_fixit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            actionOpenPreferences();
          }
        }).setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.create().show();
  }

  void actionOpenPreferences() {
    Intent myIntent = new Intent(fCtx, Prefs.class);
    // The request code lets the owner recognize the preferences screen's return and revalidate.
    fCtx.startActivityForResult(myIntent, ShowPreferencesAction.REQUEST_CODE);
    fCtx.overridePendingTransition(R.anim.from_bottom, R.anim.empty);
  }

  String msg(int resId, Object... args) {
    Resources res = fCtx.getResources();
    return res.getString(resId, args);
  }

  protected String[] myPreferenceKeys() {
    return null;
  }

  public void clearSession() {
    // no op
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // no op
  }

  public void onStart() {
    // no op
  }

  public void onStop() {
    // no op
  }

  protected String getServiceName() {
    return "Service";
  }
}
