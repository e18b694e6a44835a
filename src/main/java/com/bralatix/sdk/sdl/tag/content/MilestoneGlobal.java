package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tests whether or not the current entry is "global" for the purposes of rendering it in a milestone view
 * in global context. This is true if there is no goal owner for the current journal request.
 */
public class MilestoneGlobal extends BooleanTag {

   public MilestoneGlobal(Configuration config) {
      super(config);
   }

   @Override
   public boolean isTrue(Scope scope) {
      Entry entry = scope.getCurrentEntry();

      if(entry == null) {
         logMissingObjectWarning(scope, Entry.class);
         return false;
      }

      if(!entry.isMilestone()) {
         logWarning(scope, new IllegalArgumentException(entry.getCustomEntryType()), "Current entry not a milestone");
         return false;
      }

      if(entry.getOwningGoal(scope.getCurrentJournalRequest()) == null) {
         return true;
      } else {
         return false;
      }
   }
}
