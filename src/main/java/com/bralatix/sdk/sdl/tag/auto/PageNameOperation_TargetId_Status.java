/*
 * Renders the status of the current operation's target id, evaluated against the scope's context,
 * as text; a missing operation or target id is logged as a missing object and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Status extends Tag
{
  public PageNameOperation_TargetId_Status(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // The status is resolved against the scope's context; String.valueOf turns a null object
      // result into the text "null".
      write_if_not_null(out, String.valueOf(operation.getTargetId().getStatus(scope.getContext())));
    } catch (NullPointerException npe) {
      // A null from the variable lookup or from getTargetId surfaces here as a
      // NullPointerException on the next call in the chain.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
