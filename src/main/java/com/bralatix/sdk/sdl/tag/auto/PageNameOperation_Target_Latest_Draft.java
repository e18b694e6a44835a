/*
 * Decides an SDL condition: it resolves the latest form of the current operation's target in the
 * scope's context, then asks whether that latest form is a draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_Draft extends BooleanTag
{
  public PageNameOperation_Target_Latest_Draft(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // scope.getContext() is called for both steps: the lookup of the latest form and the draft
      // check.
      return operation.getTarget().getLatest(scope.getContext()).isDraft(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
