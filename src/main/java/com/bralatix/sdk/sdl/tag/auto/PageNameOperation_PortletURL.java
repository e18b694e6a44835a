/*
 * Writes the portlet URL of the current PageNameOperation, built with the scope's current URL
 * generator.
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
public final class PageNameOperation_PortletURL extends Tag {

  public PageNameOperation_PortletURL (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // getPortletURL is called on the operation itself, not its name, and receives the generator
    // fetched when the helper invokes the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getPortletURL(scope.getCurrentUrlGenerator()));
  }
}
