/*
 * Writes the name of the latest version of the current user's profile entry, and writes nothing
 * when an exception breaks the chain.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_Name&gt; */
public final class User_ProfileEntry_Latest_Name extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // getName's result goes to write_if_not_null directly, with no String.valueOf step.
      write_if_not_null(out,scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getName());
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
