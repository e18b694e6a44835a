/*
 * Reports whether the traction id's project is active; unlike most checks here it takes no
 * context, and failures log and give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Project_Active extends BooleanTag
{
  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getProject().isActive();
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    // Only reached through one of the two catch blocks.
    return false;
  }
}
