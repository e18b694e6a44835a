/*
 * Template tag that writes the id-display text of the page name held by the PageNameOperation in
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_IdDisplay extends Tag {
  public PageNameOperation_Name_IdDisplay(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // Unlike the Id tag, this writes the string getIdDisplay returns as is, without
    // String.valueOf.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getIdDisplay());
  }
}
