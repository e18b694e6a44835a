/*
 * Answers whether the latest version of the current PageNameOperation's target is historic,
 * reading the operation from the scope and passing the scope's context to both getLatest and
 * isHistoric.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_Historic extends BooleanTag {
  public PageNameOperation_Target_Latest_Historic(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
    return scope
      .getVariable("current.PageNameOperation",PageNameOperation.class)
      .getTarget().getLatest(scope.getContext()).isHistoric(scope.getContext());
    } catch (final java.lang.NullPointerException e) {
      // A null anywhere in the chain, such as a null target or a null latest version, is logged
      // here and the method falls through to false.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }

    return false;
  }
}
