/*
 * Outputs the collector value from the current URL generator, passing in the scope's context;
 * runtime errors are logged against the scope instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionUrlGenerator_collector  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      // The generator is fetched on every evaluation, so each call uses whatever generator the
      // scope holds at that moment.
      write_if_not_null(out, scope.getCurrentUrlGenerator().collector(scope.getContext()));
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
