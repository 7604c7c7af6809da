/*
 * Holds the ids of the entries to mark as read, on top of what OptionsBase provides.
 */
package com.welvavia.feedlyremotelib;

import java.util.Set;

public class EntryMarkAsReadOptions extends OptionsBase {
   private Set<String> fEntryIds;

   public Set<String> getEntryIds() {
      return fEntryIds;
   }

   public void setEntryIds(Set<String> entryIds) {
      this.fEntryIds = entryIds;
   }
}
