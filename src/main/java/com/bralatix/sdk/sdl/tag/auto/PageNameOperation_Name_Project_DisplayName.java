/*
 * Template tag that writes the display name of the project of the page name held by the
 * PageNameOperation in scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PageNameOperation_Name_Project_DisplayName extends Tag {
  public PageNameOperation_Name_Project_DisplayName(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // This reaches the project's display name, two levels below the operation's own; the chain is
    // evaluated inside the helper.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().getDisplayName());
  }
}
