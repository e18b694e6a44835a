/*
 * Template tag that writes the history URL of the page name held by the PageNameOperation in
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_HistoryUrl extends Tag {
  public PageNameOperation_Name_HistoryUrl(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The URL is built with whichever URL generator the scope holds as current when the helper
    // runs the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getHistoryUrl(scope.getCurrentUrlGenerator()));
  }
}
