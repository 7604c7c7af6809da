package com.welvavia.feedly.streets;

/**
 * The reader's own short links for articles.
 */
public class TinyFeedly extends Service {

  /**
   * The short link cached for the article, or null, so that the caller falls back to the article's
   * URL. Nothing in the app preloads short links, so the cache is empty.
   */
  public String lookupInCache(String entryResourceId) {
    // The resource id is not read.
    return null;
  }
}
