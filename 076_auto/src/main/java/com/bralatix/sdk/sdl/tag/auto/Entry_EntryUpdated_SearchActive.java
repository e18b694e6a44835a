/*
 * Answers whether search is active for the current entry's updated entry, fetched for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/SearchActive
 */
public final class Entry_EntryUpdated_SearchActive extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isSearchActive();
      }
      catch (NullPointerException npe) { 
            // NullPointerException is caught before RuntimeException because, as its subclass, it
            // would otherwise be unreachable and fail to compile.
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
}
