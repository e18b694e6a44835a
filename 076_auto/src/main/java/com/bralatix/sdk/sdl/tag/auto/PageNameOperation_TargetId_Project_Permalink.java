/*
 * Writes the permalink of the project behind the current PageNameOperation's target id, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TargetId_Project_Permalink extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // The URL generator is fetched from the scope on every evaluation rather than stored in the
      // tag.
      write_if_not_null(out, operation.getTargetId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
