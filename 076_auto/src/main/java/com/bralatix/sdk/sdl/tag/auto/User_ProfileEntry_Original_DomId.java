/*
 * Writes the DOM id of the original of the current user's profile entry, or logs a warning when a
 * lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Original_DomId&gt; */
public final class User_ProfileEntry_Original_DomId extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // getDomId's result is passed on directly, without String.valueOf.
      write_if_not_null(out,scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().getDomId());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
