/*
 * Writes the description of the project reached through the TractionId on the current
 * PageNameOperation's name.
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
public final class PageNameOperation_Name_TractionId_Project_Description extends Tag {

  public PageNameOperation_Name_TractionId_Project_Description (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // getDescription takes the scope's context, fetched inside the lambda, so the context passed
    // is the one current when the helper calls the supplier.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getTractionId().getProject().getDescription(scope.getContext()));
  }
}
