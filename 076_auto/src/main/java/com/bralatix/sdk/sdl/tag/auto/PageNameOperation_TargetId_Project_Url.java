/*
 * Writes the URL of the project reached from the current PageNameOperation's target id, passing
 * the scope's current URL generator to getUrl.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Url extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      write_if_not_null(out, operation.getTargetId().getProject().getUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException npe) {
      // NullPointerException must be caught before RuntimeException, its superclass; in the other
      // order this catch would be unreachable and fail to compile.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
