/*
 * Answers whether the original behind the current entry's updated entry is published, judged
 * against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Published
 */
public final class Entry_EntryUpdated_Original_Published extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         return scope.getCurrentEntry().getEntryUpdated().getOriginal().isPublished(scope.getContext());
      }
      catch (NullPointerException npe) { 
         logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) {
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // This line is reached only after one of the catches has logged an exception, so any lookup
      // failure counts as false.
      return false;
    }
}
