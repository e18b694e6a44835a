/*
 * Prints the DOM id of the latest form of the current operation's target: the operation comes from
 * "current.PageNameOperation", getLatest resolves against the scope's context, and the DOM id of
 * that result is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_DomId extends Tag
{
  public PageNameOperation_Target_Latest_DomId(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // A null operation, target or latest form raises a NullPointerException that ends in the
      // missing-object warning below.
      write_if_not_null(out, operation.getTarget().getLatest(scope.getContext()).getDomId());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
