/*
 * Tests whether the target's getLatest result for the scope's context is itself current, checking
 * the latest object rather than the target; operation, target and latest must all be non-null or
 * the result is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_Current extends BooleanTag
{
  public PageNameOperation_Target_Latest_Current(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // Calls getLatest and isCurrent each with a fresh scope.getContext(); a null latest throws
      // and is logged, giving false.
      return operation.getTarget().getLatest(scope.getContext()).isCurrent(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      // Failures raised inside getLatest or isCurrent themselves land here and are logged without
      // being rethrown.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
