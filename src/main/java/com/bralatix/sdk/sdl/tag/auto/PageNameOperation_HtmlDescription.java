/*
 * Template tag that writes the HTML description of the PageNameOperation currently in scope to the
 * output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_HtmlDescription extends Tag {
  public PageNameOperation_HtmlDescription(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The description is passed to the writing helper exactly as the operation returns it, and it
    // is fetched only when the helper runs the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getHtmlDescription());
  }
}
