/*
 * Answers a true/false test with the read-only flag of the project reached through the current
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
public final class PageNameOperation_Name_Project_ReadOnly extends BooleanTag {

  public PageNameOperation_Name_Project_ReadOnly (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // The lookup is deferred in a lambda handed to the inherited helper, with false passed as its
    // last argument; nothing is written here, only a boolean returned.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().isReadOnly(), false);
  }
}
