/*
 * Writes the short display name of the TractionLocale found under "current.Locale"; lookup and
 * getter failures are caught and logged against the scope, not rethrown.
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
public final class TractionLocale_ShortDisplayName  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).getShortDisplayName());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // The exception object is handed to logWarning together with a fixed message, and eval then
      // returns.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
