/*
 * Reports isShare for the current entry's updated entry, fetched for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Share
 */
public final class Entry_EntryUpdated_Share extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isShare();
      }
      catch (NullPointerException npe) { 
         logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) {
         // Other runtime failures get the generic warning message.
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Any caught exception makes the answer false instead of propagating.
      return false;
    }
}
