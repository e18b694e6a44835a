/*
 * Emits the projectSetup value of the scope's current URL generator; no context is passed and
 * failures are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_projectSetup  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().projectSetup());
    } catch (NullPointerException n) {
      // A null generator from the scope makes projectSetup throw, which is reported as a missing
      // object.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
