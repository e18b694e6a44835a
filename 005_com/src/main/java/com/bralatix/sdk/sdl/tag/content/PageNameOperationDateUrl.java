/*
 * Prints a URL from the current URL generator that centers on the date of the page name operation
 * in scope. With no operation in scope it prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.query.tag.PageNameOperations;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNameOperationDateUrl
                    extends Tag {

  @Override
  public void eval(final Scope scope,
                   final PrintWriter out)
                        throws IOException {

    final PageNameOperation pno =
        PageNameOperations.getCurrentPageNameOperation(scope);
    if (pno != null) {
      out.print(scope.getCurrentUrlGenerator().centerOnDate(pno.getDate()));
    }
  }
}
