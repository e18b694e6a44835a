/*
 * Outputs the name of the TractionLocale held in the scope under "current.Locale"; a null locale
 * object yields a logged missing-object warning.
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
public final class TractionLocale_Name  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).getName());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // Any other unchecked failure, such as a failed cast, is logged with a fixed message; eval
      // then returns normally.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
