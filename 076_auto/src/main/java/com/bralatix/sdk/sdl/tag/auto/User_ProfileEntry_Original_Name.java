/*
 * Writes the name of the original of the current user's profile entry, writing nothing when a
 * lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Original_Name&gt; */
public final class User_ProfileEntry_Original_Name extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // getName's result is passed on directly, without String.valueOf.
      write_if_not_null(out,scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().getName());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
