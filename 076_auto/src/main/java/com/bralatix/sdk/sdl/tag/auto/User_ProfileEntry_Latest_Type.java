/*
 * Writes the type of the latest version of the current user's profile entry as text, logging a
 * warning when a lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_Type&gt; */
public final class User_ProfileEntry_Latest_Type extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getType()));
    }
    catch (NullPointerException e) {
      // Catches a null user, profile entry or latest version before the general catch.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
