package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Fills in the parameters to the query entries tag to get the related goals for the current entry.
 */
public final class EntryRelatedGoals extends Entries {

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getType(Scope scope) {
      // Fixes the query type to related goals, with the current entry as focus.
      return "relatedgoals";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Entry getRelatedFocusEntry(Scope scope) {
      // May be null when no entry is in scope; the query tag handles that case.
      return scope.getCurrentEntry();
   }
}
