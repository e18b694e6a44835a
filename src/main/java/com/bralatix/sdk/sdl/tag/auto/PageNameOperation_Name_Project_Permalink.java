/*
 * Writes the permalink of the project reached through the current PageNameOperation's name, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_Project_Permalink extends Tag {

  public PageNameOperation_Name_Project_Permalink (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // The URL generator is fetched inside the lambda, so the generator used is the one the scope
    // holds when the helper invokes the supplier.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().getPermalink(scope.getCurrentUrlGenerator()));
  }
}
