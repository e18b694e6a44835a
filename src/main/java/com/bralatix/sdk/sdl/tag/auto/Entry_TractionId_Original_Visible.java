/*
 * Decides a boolean SDL condition by asking whether the original behind the current entry's
 * traction id is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Original_Visible extends BooleanTag
{
  public Entry_TractionId_Original_Visible(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getOriginal().isVisible(scope.getContext());
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    // Reached only after one of the catches has logged a failure, so a broken chain is reported as
    // not visible.
    return false;
  }
}
