/*
 * Writes the fully qualified id of the latest version of the current user's profile entry, logging
 * a warning instead of failing when a lookup breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_Fqid&gt; */
public final class User_ProfileEntry_Latest_Fqid extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getFqid()));
    }
    catch (NullPointerException e) {
      // Catches a null at any hop: no current user, no profile entry, or no latest version.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
