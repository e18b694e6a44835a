/*
 * Reads the current.CIdCollection scope variable and writes its entries URL, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class CIdCollection_EntriesUrl extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // A variable of another type fails the cast with ClassCastException, logged below as an
      // unexpected error.
      write_if_not_null(out, ((CIdCollection) scope.getVariable("current.CIdCollection", CIdCollection.class)).getEntriesUrl(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
