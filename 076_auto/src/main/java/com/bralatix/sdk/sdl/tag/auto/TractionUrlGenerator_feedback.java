/*
 * Writes the feedback value from the scope's current URL generator; this variant needs no context
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_feedback  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().feedback());
    } catch (NullPointerException n) {
      // Reached for a null generator or a null dereference inside feedback; both log the same
      // missing-object warning.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
