/*
 * Writes the URL of the TractionId on the current PageNameOperation's name, built with the scope's
 * current URL generator.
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
public final class PageNameOperation_Name_TractionId_URL extends Tag {

  public PageNameOperation_Name_TractionId_URL (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // This calls getURL on the TractionId itself with only the generator as argument, unlike the
    // project URL tags that also pass the "type" attribute.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getURL(scope.getCurrentUrlGenerator()));
  }
}
