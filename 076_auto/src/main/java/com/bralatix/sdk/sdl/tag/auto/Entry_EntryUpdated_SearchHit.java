/*
 * Answers whether the current entry's updated entry, fetched for the current journal request, is a
 * search hit.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/SearchHit
 */
public final class Entry_EntryUpdated_SearchHit extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isSearchHit();
      }
      catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         // Any other runtime exception is logged with a fixed message and swallowed.
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // A caught exception yields false, so a failure and a non-hit look alike.
      return false;
   }
}
