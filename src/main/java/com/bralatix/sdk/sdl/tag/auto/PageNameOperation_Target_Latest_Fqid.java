/*
 * Writes the fqid of the target's latest version for the PageNameOperation held in the scope
 * variable "current.PageNameOperation", with the latest version resolved against the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_Fqid extends Tag {
  public PageNameOperation_Target_Latest_Fqid(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getFqid()));
    } catch (final java.lang.NullPointerException e) {
      // This catch has to come before the RuntimeException one, because Java rejects a subclass
      // catch placed after its superclass's catch.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
