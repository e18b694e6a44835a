/*
 * Gives ProjectTag the project attached directly to the current PageName's traction id, one step
 * shorter than the original-based project lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PageName_TractionId_Project
    extends ProjectTag
{
  protected final Project getProject(Scope scope)
  {
    try
    {
      return scope.getVariable("current.PageName", PageName.class)
          .getTractionId().getProject();
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Only reached after a catch has logged, so ProjectTag gets null when the PageName, traction
    // id or lookup fails.
    return null;
  }
}
