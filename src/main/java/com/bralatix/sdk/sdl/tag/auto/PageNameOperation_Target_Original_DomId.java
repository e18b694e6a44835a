/*
 * Writes the DOM id of the target's original for the PageNameOperation found under
 * "current.PageNameOperation" in the scope, passing it straight to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Original_DomId extends Tag {
  public PageNameOperation_Target_Original_DomId(Configuration configuration) {
      super(configuration);
  }

  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getOriginal().getDomId());
    } catch (final java.lang.NullPointerException e) {
      // Also covers a target with no original, since calling getDomId on a null original throws
      // here.
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
