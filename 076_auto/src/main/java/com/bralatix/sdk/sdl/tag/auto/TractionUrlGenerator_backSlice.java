/*
 * Emits the backSlice value of the scope's current URL generator; unlike the variable-based tags,
 * no named scope variable is read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_backSlice  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      // If getCurrentUrlGenerator returns null, the backSlice call throws and the missing-object
      // branch logs it.
      write_if_not_null(out, scope.getCurrentUrlGenerator().backSlice());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
