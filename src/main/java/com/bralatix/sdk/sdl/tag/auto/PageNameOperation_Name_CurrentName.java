/*
 * Template tag that writes the current name of the page name held by the PageNameOperation in
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_CurrentName extends Tag {
  public PageNameOperation_Name_CurrentName(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The whole chain, scope to operation to name to current name, is evaluated only when the
    // writing helper runs the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getCurrentName());
  }
}
