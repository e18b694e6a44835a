/*
 * Answers whether the current PageName is visible; unlike the traction id checks, isVisible here
 * takes no scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_Visible
    extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getVariable("current.PageName", PageName.class).isVisible();
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // A missing PageName or an unexpected runtime error is logged and treated as not visible.
    return false;
  }
}
