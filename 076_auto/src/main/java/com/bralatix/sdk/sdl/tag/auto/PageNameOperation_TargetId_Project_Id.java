/*
 * Writes the id of the project reached through getTargetId().getProject() on the scope's current
 * PageNameOperation, logging a warning instead of throwing when the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Id extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // A null operation, target id or project makes this line throw NullPointerException, so
      // nothing is written.
      write_if_not_null(out, String.valueOf(operation.getTargetId().getProject().getId()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
