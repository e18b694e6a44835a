/*
 * Reports whether the traction id's project is read-only, with no context needed, answering false
 * after logging when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_TractionId_Project_ReadOnly extends BooleanTag
{
  @Override
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getCurrentEntry().getTractionId().getProject().isReadOnly();
    }
    catch (NullPointerException leaf)
    {
      logMissingObjectWarning(scope, leaf);
    }
    catch (RuntimeException bomb)
    {
      logWarning(scope, bomb, "Unexpected SDL tag evaluation error");
    }
    
    // A logged failure and a project that is not read-only both read as false here.
    return false;
  }
}
