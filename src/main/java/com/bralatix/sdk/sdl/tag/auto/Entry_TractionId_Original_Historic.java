/*
 * Decides a boolean SDL condition by asking whether the original behind the current entry's
 * traction id is historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Original_Historic extends BooleanTag
{
  public Entry_TractionId_Original_Historic(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getOriginal().isHistoric(scope.getContext());
    }
    catch (NullPointerException leaf)
    {
      // A null current entry, traction id or original is logged as a missing object rather than
      // propagated, and the tag reads as false.
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    return false;
  }
}
