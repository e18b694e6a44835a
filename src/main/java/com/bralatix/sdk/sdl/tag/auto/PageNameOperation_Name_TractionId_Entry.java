/*
 * Writes the entry part of the TractionId on the current PageNameOperation's name as text.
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
public final class PageNameOperation_Name_TractionId_Entry extends Tag {

  public PageNameOperation_Name_TractionId_Entry (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // Three getters run in order inside the lambda before String.valueOf, so a failure at any step
    // is raised while the helper calls the supplier.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(PageNameOperation.class).getName().getTractionId().getEntry()));
  }
}
