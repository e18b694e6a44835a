/*
 * Writes the status of the current PageNameOperation's name as text through the inherited Tag
 * helper.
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
public final class PageNameOperation_Name_Status extends Tag {

  public PageNameOperation_Name_Status (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // getStatus is passed through String.valueOf inside the lambda, so the helper receives a
    // String whatever type the status has.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(PageNameOperation.class).getName().getStatus()));
  }
}
