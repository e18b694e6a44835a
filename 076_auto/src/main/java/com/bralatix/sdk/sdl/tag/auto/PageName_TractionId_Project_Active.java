/*
 * Answers whether the project of the current PageName's traction id is active; unlike the
 * visibility checks, isActive takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_TractionId_Project_Active
    extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getVariable("current.PageName", PageName.class)
          .getTractionId().getProject().isActive();
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // A missing PageName, traction id or project is logged and treated as inactive.
    return false;
  }
}
