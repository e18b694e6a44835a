/*
 * Answers whether the original behind the current entry's updated entry is visible in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Visible
 */
public final class Entry_EntryUpdated_Original_Visible extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated().getOriginal().isVisible(scope.getContext());
      }
      catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Any exception caught above leads here, so a broken chain reads as not visible rather than
      // propagating.
      return false;
   }
}
