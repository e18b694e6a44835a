/*
 * Template tag that writes the id of the page name held by the PageNameOperation in scope as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_Id extends Tag {
  public PageNameOperation_Name_Id(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // String.valueOf turns the id into text for the string-writing helper, and it runs only when
    // that helper calls the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(PageNameOperation.class).getName().getId()));
  }
}
