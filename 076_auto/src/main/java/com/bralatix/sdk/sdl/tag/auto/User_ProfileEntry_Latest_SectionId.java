/*
 * Writes the section id of the latest version of the current user's profile entry, or logs a
 * warning if a lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_SectionId&gt; */
public final class User_ProfileEntry_Latest_SectionId extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // getSectionId's result is passed on directly, without String.valueOf.
      write_if_not_null(out,scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getSectionId());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
