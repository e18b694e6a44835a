/*
 * Answers whether the current entry's updated entry, fetched for the current journal request, is
 * published.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Published
 */
public final class Entry_EntryUpdated_Published extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         // Unlike the Original Published tag, no context is passed here, and the updated entry
         // itself answers.
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isPublished();
      }
      catch (NullPointerException npe) { 
         logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // This line is reached only when an exception was caught.
      return false;
    }
}
