/*
 * Writes the display name of the TractionLocale found under "current.Locale", passing it to
 * write_if_not_null and logging any runtime exception raised along the way.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class TractionLocale_DisplayName  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).getDisplayName());
    } catch (NullPointerException n) {
      // Catch order matters: this narrower clause must precede RuntimeException or the code would
      // not compile.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
