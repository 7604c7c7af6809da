/*
 * Names the tag and the set of entry ids to tag. EntryTagger replaces the dash in a tag id
 * starting user/-/ with the session's user id.
 */
package com.welvavia.feedlyremotelib;

import java.util.Set;

public class EntryTagOptions extends OptionsBase {
   private String fTagId;
   private Set<String> fEntryIds;

   public String getTagId() {
      return fTagId;
   }

   public void setTagId(String tagId) {
      this.fTagId = tagId;
   }

   public Set<String> getEntryIds() {
      return fEntryIds;
   }

   public void setEntryIds(Set<String> entryIds) {
      this.fEntryIds = entryIds;
   }
}
