/*
 * Emits the forwardSlice value of the scope's current URL generator, logging any runtime exception
 * instead of letting it reach the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_forwardSlice  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().forwardSlice());
    } catch (NullPointerException n) {
      // NullPointerException is matched before the broader RuntimeException clause, which Java
      // requires for a subclass.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
