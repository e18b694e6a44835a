/*
 * Prints the DOM id of the target of the operation kept in the "current.PageNameOperation" scope
 * variable, handing the id to write_if_not_null without converting it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_DomId extends Tag
{
  public PageNameOperation_Target_DomId(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      write_if_not_null(out, operation.getTarget().getDomId());
    } catch (NullPointerException npe) {
      // A null operation or target ends evaluation here with a missing-object warning; an
      // IOException is not caught and propagates to the caller.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
