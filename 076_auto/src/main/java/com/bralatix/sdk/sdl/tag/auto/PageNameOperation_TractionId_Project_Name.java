/*
 * Writes the project name found by walking from the scope variable "current.PageNameOperation"
 * through its traction id to its project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Project_Name extends Tag {

  @Override
  public final void eval (final Scope scope, final PrintWriter out)
                                 throws IOException {
    try {
      write_if_not_null(out,
        ((PageNameOperation)scope.getVariable("current.PageNameOperation", PageNameOperation.class))
          .getTractionId()
          .getProject()
          .getName()
      );
    } catch (NullPointerException ex) {
      // Any null link in that chain, including an absent variable, ends up here before anything is
      // written.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
  }
}
