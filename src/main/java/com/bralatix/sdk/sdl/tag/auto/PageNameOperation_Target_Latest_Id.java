/*
 * Writes the id of the latest version of the current PageNameOperation's target, converted to text
 * with String.valueOf before write_if_not_null receives it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Target_Latest_Id extends Tag {
  public PageNameOperation_Target_Latest_Id(Configuration configuration) {
      super(configuration);
  }

  /**
   * IOException is a checked exception rather than a RuntimeException, so neither catch handles it
   * and it leaves eval through the throws clause; only runtime failures are logged.
   */
  public final void eval(final Scope scope, final PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope
        .getVariable("current.PageNameOperation",PageNameOperation.class)
        .getTarget().getLatest(scope.getContext()).getId()));
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
