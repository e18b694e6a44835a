/*
 * Writes the help value built by the current URL generator from the scope's context, with runtime
 * failures recorded as log warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_help  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().help(scope.getContext()));
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // Covers unchecked errors other than null dereferences; the checked IOException declared by
      // eval is not caught here.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
