/*
 * Lists the load states an entry can be in, each carrying a fixed visible flag that visible()
 * returns.
 */
package com.welvavia.feedlyremotelib.entry;

public enum EFeedlyEntryState {
  READY(true),
  LOADING(false);
  
  private final boolean fVisible;
  
  EFeedlyEntryState(boolean visible) {
    fVisible = visible;
  }
  
  public boolean visible() {
    return fVisible;
  }
}
