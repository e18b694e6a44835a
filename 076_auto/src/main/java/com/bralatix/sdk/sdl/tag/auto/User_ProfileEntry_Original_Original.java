/*
 * Writes the text form of what getOriginal returns when it is called again on the original of the
 * current user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Original_Original&gt; */
public final class User_ProfileEntry_Original_Original extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // Neither getOriginal call takes the scope's context.
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().getOriginal()));
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
