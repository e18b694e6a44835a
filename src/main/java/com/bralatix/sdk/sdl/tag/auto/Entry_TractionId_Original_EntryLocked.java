/*
 * Tests, as an SDL boolean, whether the original reached through the current entry's traction id
 * reports itself entry-locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Original_EntryLocked extends BooleanTag
{
  public Entry_TractionId_Original_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getOriginal().isEntryLocked(scope.getContext());
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      // Any other runtime failure is logged with a fixed message, and the tag then falls through
      // to false.
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    return false;
  }
}
