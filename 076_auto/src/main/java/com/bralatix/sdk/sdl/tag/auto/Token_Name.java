/*
 * Emits the name of the Token held in the "current.Token" scope variable; null dereferences and
 * unexpected runtime errors are logged against the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.Token;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class Token_Name  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      // If the cast to Token fails, the ClassCastException is handled by the generic
      // RuntimeException branch below.
      write_if_not_null(out, ((Token)scope.getVariable("current.Token", Token.class)).getName());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
