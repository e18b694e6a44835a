/*
 * Writes the URL of the latest version of the current user's profile entry, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_URL&gt; */
public final class User_ProfileEntry_Latest_URL extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // The last hop takes the URL generator instead of the context, unlike the earlier hops.
      write_if_not_null(out,scope.getCurrentUser().getProfileEntry(scope.getContext())
                          .getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
