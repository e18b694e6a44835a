/*
 * Writes the cancel value from the scope's current URL generator, which here receives the scope's
 * context as its argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_cancel  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      // getContext runs before cancel is invoked; a null generator still throws at the cancel call
      // and is logged below.
      write_if_not_null(out, scope.getCurrentUrlGenerator().cancel(scope.getContext()));
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
