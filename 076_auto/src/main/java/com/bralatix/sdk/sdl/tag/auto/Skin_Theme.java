/*
 * Emits the theme of the Skin bound to "current.Skin" during evaluation; runtime errors from the
 * lookup or the getter are logged rather than propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class Skin_Theme  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Skin)scope.getVariable("current.Skin", Skin.class)).getTheme());
    } catch (NullPointerException n) {
      // NullPointerException is caught first because it is a subclass of RuntimeException; with
      // the clauses swapped the code would not compile.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
