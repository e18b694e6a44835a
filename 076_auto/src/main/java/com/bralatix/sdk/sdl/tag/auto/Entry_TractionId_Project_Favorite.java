/*
 * Reports whether the traction id's project is a favorite for the scope's context, falling back to
 * false after logging any runtime exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Project_Favorite extends BooleanTag
{
  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      // The context argument is evaluated after getProject, so a missing project throws before
      // getContext runs.
      return scope.getCurrentEntry().getTractionId().getProject().isFavorite(scope.getContext());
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
