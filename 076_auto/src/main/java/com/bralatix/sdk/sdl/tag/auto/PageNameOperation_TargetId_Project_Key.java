/*
 * Writes the key of the project behind the current PageNameOperation's target id, using the same
 * lookup chain and error handling as the other tag classes here.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Key extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      write_if_not_null(out, operation.getTargetId().getProject().getKey());
    } catch (NullPointerException npe) {
      // This is reached when the scope variable or any link in the chain is null, and the warning
      // takes the place of output.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
