/*
 * Writes the text form of what getLatest returns when called with the context on the original of
 * the current user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Original_Latest&gt; */
public final class User_ProfileEntry_Original_Latest extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // getOriginal takes no context, but the getLatest after it does.
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getOriginal().getLatest(scope.getContext())));
    }
    catch (NullPointerException e) {
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
