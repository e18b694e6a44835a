/*
 * Tests the active flag of the project reached through the TractionId on the current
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
public final class PageNameOperation_Name_TractionId_Project_Active extends BooleanTag {

  public PageNameOperation_Name_TractionId_Project_Active (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // The project here comes via getTractionId, unlike the Project_ tags that call getProject on
    // the name directly; false goes to the helper as the last argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getProject().isActive(), false);
  }
}
