/*
 * Writes the title of the collection held in the current.CIdCollection scope variable.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Automatically generated
public final class CIdCollection_Title extends Tag {
  public final void eval(final Scope scope, PrintWriter out) throws IOException {
    try {
      // If getVariable yields null, the getTitle call throws NullPointerException, which is logged
      // as a missing object.
      write_if_not_null(out, ((CIdCollection) scope.getVariable("current.CIdCollection", CIdCollection.class)).getTitle());
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
  }
}
