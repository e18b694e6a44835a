/*
 * Emits the description of the TractionLocale bound to the "current.Locale" variable; errors
 * during the lookup or the getter call are logged rather than propagated to the template.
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
public final class TractionLocale_Description  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).getDescription());
    } catch (NullPointerException n) {
      // A null from the lookup makes the getDescription call throw, which ends evaluation with a
      // missing-object warning.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
