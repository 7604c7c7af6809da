package com.welvavia.feedly.streets;

import org.json.JSONArray;

import java.io.InputStream;

import welvavia.common.util.FileUtils;

/**
 * A list of lowercase substring tokens, loaded from a JSON array of strings.
 */
public class Filter {

  /** Filled on a Tasker thread and read on others; empty until loaded, never null. */
  private volatile String[] fItems = new String[0];

  /**
   * Reads a JSON array of strings from the stream and closes it.
   */
  public void loadFrom(InputStream in) throws Exception {
    JSONArray array = new JSONArray(FileUtils.getAsString(in));
    // The new array is filled completely before the single volatile write. Readers therefore see
    // the old list or the whole new one, never a partial one.
    String[] items = new String[array.length()];
    for (int i = 0; i < items.length; i++) {
      items[i] = array.getString(i);
    }
    fItems = items;
  }

  public int size() {
    return fItems.length;
  }

  public String[] items() {
    // This returns the shared array itself. Writing to it changes what every reader sees.
    return fItems;
  }
}
