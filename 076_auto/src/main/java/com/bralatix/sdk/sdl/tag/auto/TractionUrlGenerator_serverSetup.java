/*
 * Emits the serverSetup value of the scope's current URL generator, with runtime exceptions logged
 * rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_serverSetup  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().serverSetup());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // The checked IOException is outside this clause, so write errors still propagate to the
      // caller.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
