/*
 * Writes the URL of the current PageNameOperation's target id itself, not of its project, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_URL extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      write_if_not_null(out, operation.getTargetId().getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException npe) {
      // Any null between the scope variable and getURL lands here and is logged as a
      // missing-object warning.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
