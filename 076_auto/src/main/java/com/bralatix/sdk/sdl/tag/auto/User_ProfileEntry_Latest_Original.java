/*
 * Writes the text form of the object that getOriginal returns for the latest version of the
 * current user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** &lt;User_ProfileEntry_Latest_Original&gt; */
public final class User_ProfileEntry_Latest_Original extends Tag {
  /** Evaluates tag */
  public final void eval(final Scope scope,PrintWriter out) throws IOException {
    try {
      // Unlike getLatest, getOriginal takes no context argument here.
      write_if_not_null(out,String.valueOf(scope.getCurrentUser().getProfileEntry(scope.getContext()).getLatest(scope.getContext()).getOriginal()));
    }
    catch (NullPointerException e) {
      // Any null hop ends here, so nothing is written for this tag.
      logMissingObjectWarning(scope,e);
    }
    catch (RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
  }
}
