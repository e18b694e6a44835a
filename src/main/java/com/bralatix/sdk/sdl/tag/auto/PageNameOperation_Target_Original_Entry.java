/*
 * Writes the entry of the target's original for the current PageNameOperation, turned into text
 * with String.valueOf before it goes to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Original_Entry extends Tag {
  public PageNameOperation_Target_Original_Entry(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getOriginal().getEntry()));
    } catch (final java.lang.NullPointerException e) {
      // A null operation, target or original stops the chain here, before write_if_not_null is
      // called, and only the warning is logged.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
