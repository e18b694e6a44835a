/*
 * Writes the URL of the collection stored in the current.CIdCollection scope variable, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class CIdCollection_Url extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // This class keeps no state, so the variable is looked up afresh on every evaluation.
      write_if_not_null(out, ((CIdCollection) scope.getVariable("current.CIdCollection", CIdCollection.class)).getUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
