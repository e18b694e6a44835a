/*
 * Writes the id of the TractionId on the current PageNameOperation's name as text.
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
public final class PageNameOperation_Name_TractionId_Id extends Tag {

  public PageNameOperation_Name_TractionId_Id (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // String.valueOf is applied inside the lambda, so the conversion runs only when the helper
    // invokes the supplier, after the getter chain.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(PageNameOperation.class).getName().getTractionId().getId()));
  }
}
