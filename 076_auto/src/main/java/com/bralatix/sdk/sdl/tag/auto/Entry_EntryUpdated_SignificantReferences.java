/*
 * Answers whether the current entry's updated entry, fetched for the current journal request, has
 * significant references.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/SignificantReferences
 */
public final class Entry_EntryUpdated_SignificantReferences extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasSignificantReferences();
      }
      catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // After either catch the test falls back to false, matching an entry without significant
      // references.
      return false;
   }
}
