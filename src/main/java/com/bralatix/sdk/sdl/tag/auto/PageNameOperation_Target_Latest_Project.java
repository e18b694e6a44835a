/*
 * Supplies AbstractProjectTag with the project of the latest version of the current
 * PageNameOperation's target by overriding its protected getProject hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_Target_Latest_Project extends AbstractProjectTag {
  public PageNameOperation_Target_Latest_Project(Configuration configuration) {
      super(configuration);
  }

  protected final Project getProject(final Scope scope) {
    try {
      return scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getProject();
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }

    // Null is returned only after one of the catches has logged why the project could not be read.
    return null;
  }
}
