package com.welvavia.feedly.streets;

/**
 * Short links of the link shortener.
 */
public class Bitly extends Service {

  /**
   * The short link cached for the long URL, or null, so that the caller falls back to the long
   * one. Nothing in the app preloads short links, so the cache is empty.
   */
  public String lookupInCache(String longUrl) {
    // The argument is not read.
    return null;
  }
}
