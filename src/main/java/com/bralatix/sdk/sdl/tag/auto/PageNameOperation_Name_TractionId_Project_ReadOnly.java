/*
 * Tests the read-only flag of the project reached through the TractionId on the current
 * PageNameOperation's name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_TractionId_Project_ReadOnly extends BooleanTag {

  public PageNameOperation_Name_TractionId_Project_ReadOnly (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // The chain is deferred in a lambda and false is passed last to the helper, whose result
    // becomes isTrue's return value.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getProject().isReadOnly(), false);
  }
}
