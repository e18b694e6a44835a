/*
 * Supplies the project tag base class with the project reached through the current
 * PageNameOperation's name and its TractionId, the whole chain running inside the helper's lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_TractionId_Project extends AbstractProjectTag {

  public PageNameOperation_Name_TractionId_Project (final Configuration configuration) {
    super(configuration);
  }

  /**
   * The project comes from the TractionId, not from getName().getProject().
   */
  @Override
  protected final Project getProject(final Scope scope) {
    // null goes in as the helper's last argument.
    return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getProject(), null);
  }
}
