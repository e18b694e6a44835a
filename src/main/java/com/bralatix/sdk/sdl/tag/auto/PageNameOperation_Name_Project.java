/*
 * Supplies the project of the page name held by the PageNameOperation in scope to the
 * AbstractProjectTag base through getProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_Name_Project extends AbstractProjectTag {
  public PageNameOperation_Name_Project(Configuration cfg) {
    super(cfg);
  }

  @Override
  protected final Project getProject(Scope scope) {
    // The three-step chain to the project runs inside the lambda given to the object helper, with
    // null as its final argument.
    return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getProject(), null);
  }
}
