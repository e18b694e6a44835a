/*
 * Writes the type of the current page-name operation's target id to the output, taking the
 * operation from the scope variable "current.PageNameOperation"; failures are logged and the tag
 * writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Type extends Tag
{
  public PageNameOperation_TargetId_Type(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // String.valueOf turns the type into text, so a null object would print as "null" rather
      // than be skipped.
      write_if_not_null(out, String.valueOf(operation.getTargetId().getType()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
