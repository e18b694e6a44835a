/*
 * Template tag that writes the description of the project owning the page name held by the
 * PageNameOperation in scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_Project_Description extends Tag {
  public PageNameOperation_Name_Project_Description(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The description is looked up with the scope's context, and the whole chain runs only when
    // the writing helper calls the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().getDescription(scope.getContext()));
  }
}
