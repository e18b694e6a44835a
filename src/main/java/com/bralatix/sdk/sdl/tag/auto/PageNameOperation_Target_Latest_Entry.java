/*
 * Prints the entry of the latest form of the current page-name operation's target, found through
 * the "current.PageNameOperation" scope variable and the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_Entry extends Tag
{
  public PageNameOperation_Target_Latest_Entry(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // String.valueOf turns the entry into text, so a null object entry would print as "null"
      // instead of being skipped.
      write_if_not_null(out, String.valueOf(operation.getTarget().getLatest(scope.getContext()).getEntry()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
