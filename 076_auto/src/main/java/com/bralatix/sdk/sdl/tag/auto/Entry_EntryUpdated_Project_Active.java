/*
 * Answers whether the project of the current entry's updated entry is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project/Active
 */
public final class Entry_EntryUpdated_Project_Active extends BooleanTag
{
    @Override
    public final boolean isTrue(Scope scope)
   {
      try {
         // No context or journal request is passed anywhere in this chain, unlike in the Published
         // and Visible tags.
         return scope.getCurrentEntry().getEntryUpdated().getProject().isActive();
      }
      catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
      }
      catch (RuntimeException rte) { 
         logWarning(scope, rte, "Unexpected SDL tag evaluation error");
      }
      // Any caught failure yields false.
      return false;
   }
}
