/*
 * Emits the native display name of the TractionLocale bound to "current.Locale", with null
 * dereferences and other runtime errors turned into log warnings on the scope.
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
public final class TractionLocale_NativeDisplayName  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      // The value goes straight to write_if_not_null; this tag does no formatting of its own.
      write_if_not_null(out, ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).getNativeDisplayName());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
