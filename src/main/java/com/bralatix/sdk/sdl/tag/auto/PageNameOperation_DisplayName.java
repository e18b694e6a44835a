/*
 * Template tag that writes the display name of the PageNameOperation currently in scope to the
 * output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_DisplayName extends Tag {
  public PageNameOperation_DisplayName(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The lambda defers the scope lookup until the helper runs it, so any failure happens inside
    // the helper's call.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getDisplayName());
  }
}
