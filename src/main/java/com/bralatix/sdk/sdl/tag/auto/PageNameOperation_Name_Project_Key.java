/*
 * Template tag that writes the key of the project of the page name held by the PageNameOperation
 * in scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_Project_Key extends Tag {
  public PageNameOperation_Name_Project_Key(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The key string goes to the writing helper as returned, and the chain runs only when the
    // helper calls the lambda.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().getKey());
  }
}
