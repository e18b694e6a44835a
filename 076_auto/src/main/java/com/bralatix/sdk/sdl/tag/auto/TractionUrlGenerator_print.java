/*
 * Writes the value of print, called with the scope's context on the scope's current URL generator,
 * through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_print  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, scope.getCurrentUrlGenerator().print(scope.getContext()));
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // Any other runtime error, including one thrown by getContext, is logged here with a fixed
      // message.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
