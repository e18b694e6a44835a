/*
 * Tests, as an SDL boolean, whether the original behind the current entry's traction id is
 * entry-unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Original_EntryUnlocked extends BooleanTag
{
  public Entry_TractionId_Original_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      // This makes its own call rather than negating the locked tag, so when the lookup fails both
      // tags read false.
      return scope.getCurrentEntry().getTractionId().getOriginal().isEntryUnlocked(scope.getContext());
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    return false;
  }
}
