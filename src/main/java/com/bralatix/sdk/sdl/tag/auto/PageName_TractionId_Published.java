/*
 * Answers whether the traction id of the scope's "current.PageName" itself, not its original, is
 * published in the scope's context, with false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_TractionId_Published
    extends BooleanTag
{
  public PageName_TractionId_Published(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getVariable("current.PageName", PageName.class)
          .getTractionId().isPublished(scope.getContext());
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // A template therefore cannot tell a missing page name from an unpublished one, except by the
    // logged warning.
    return false;
  }
}
