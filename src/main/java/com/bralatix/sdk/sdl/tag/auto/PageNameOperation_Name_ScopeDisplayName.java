/*
 * Writes the scope display name of the current PageNameOperation's name, with the lookup and
 * getter chain deferred in a lambda handed to the inherited write helper.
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
public final class PageNameOperation_Name_ScopeDisplayName extends Tag {

  public PageNameOperation_Name_ScopeDisplayName (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    // The display name is passed as returned, with no String.valueOf step.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getScopeDisplayName());
  }
}
