/*
 * Writes the fqid of the TractionId on the current PageNameOperation's name, converted with
 * String.valueOf.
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
public final class PageNameOperation_Name_TractionId_Fqid extends Tag {

  public PageNameOperation_Name_TractionId_Fqid (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // The chain needs the scope's current PageNameOperation, its name and that name's TractionId
    // in turn before getFqid runs.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(PageNameOperation.class).getName().getTractionId().getFqid()));
  }
}
