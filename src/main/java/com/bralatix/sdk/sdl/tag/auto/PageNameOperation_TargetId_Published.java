/*
 * Decides an SDL boolean condition: it fetches the operation stored in scope under
 * "current.PageNameOperation" and reports whether its target id is published in the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Published extends BooleanTag
{
  public PageNameOperation_TargetId_Published(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTargetId().isPublished(scope.getContext());
    } catch (NullPointerException npe) {
      // A null operation or target id lands here, so the test reads as false instead of failing
      // the template.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
