/*
 * Tests whether the current operation's target is current in the scope's context, reading the
 * operation from the scope on each call; failures are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Current extends BooleanTag
{
  public PageNameOperation_Target_Current(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // Reads getTarget(), not getTargetId(); a null target throws here and the tag reports false
      // after logging.
      return operation.getTarget().isCurrent(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      // Runtime failures other than a null dereference, such as one thrown inside isCurrent, are
      // logged with a generic message rather than rethrown.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
