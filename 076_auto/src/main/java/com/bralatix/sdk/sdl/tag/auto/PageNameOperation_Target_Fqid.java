/*
 * Writes the fqid of the current PageNameOperation's target as text via String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Fqid extends Tag
{
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
  {
    try {
      PageNameOperation operation = (PageNameOperation) scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      // getFqid is called with no arguments, unlike getLatest on the same target.
      write_if_not_null(out, String.valueOf(operation.getTarget().getFqid()));
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      // Any other runtime failure, such as a ClassCastException from the cast above, is logged
      // with this fixed message.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
 }
 
}
