/*
 * Writes the rapid-selector format of the Token bound to "current.Token" to the output; the single
 * getter call is wrapped so runtime failures become log warnings.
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
public final class Token_RapidSelectorFormat  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Token)scope.getVariable("current.Token", Token.class)).getRapidSelectorFormat());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // Unchecked errors other than null dereferences get this fixed message; IOException is
      // checked and passes to the caller.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
