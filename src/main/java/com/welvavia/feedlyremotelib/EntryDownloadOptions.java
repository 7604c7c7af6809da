/*
 * Carries the settings for one entry download: the entry count, the stream id, the endpoint
 * choice, the unread filter and an optional serializable value that rides back on the result
 * broadcast.
 */
package com.welvavia.feedlyremotelib;

import java.io.Serializable;

public class EntryDownloadOptions extends OptionsBase {
   private int fCount;
   private String fStreamId;
   /**
    * Both flags start true, so unless they are cleared a download uses the mix endpoint and asks
    * for unread entries only.
    */
   private boolean fMix = true;
   private boolean fUnreadOnly = true;
   private Serializable fExtra;
   
   public int getCount() {
      return fCount;
   }
   public void setCount(int count) {
      fCount = count;
   }
   public String getStreamId() {
      return fStreamId;
   }
   public void setStreamId(String streamId) {
      fStreamId = streamId;
   }
   public boolean getMix() {
      return fMix;
   }
   public void setMix(boolean truth) {
      fMix = truth;
   }
   public boolean getUnreadOnly() {
      return fUnreadOnly;
   }
   public void setUnreadOnly(boolean truth) {
      fUnreadOnly = truth;
   }
   public Serializable getExtra() {
      return fExtra;
   }
   public void setExtra(Serializable extra) {
      this.fExtra = extra;
   }
}
