/*
 * Answers whether the current entry's updated entry, fetched for the current journal request, has
 * references.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/References
 */
public final class Entry_EntryUpdated_References extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasReferences();
      }
      catch (NullPointerException npe) { 
           logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
     }
      // An exception caught above makes the test false, the same answer as an entry with no
      // references.
      return false;
   }
}
