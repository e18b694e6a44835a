/*
 * Writes the text form of the status of the latest version of the current user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_Status&gt; */
public final class User_ProfileEntry_Latest_Status extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // Three calls here take the scope's context: getProfileEntry, getLatest and getStatus.
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getStatus(scope.getContext())));
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
