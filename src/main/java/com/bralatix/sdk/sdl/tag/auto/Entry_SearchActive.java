/*
 * Boolean tag that tests isSearchActive on the current entry through BooleanTag's
 * isTrueWithDefaultErrorHandling, passing false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_SearchActive extends BooleanTag {

  public Entry_SearchActive(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(Scope scope) {
    return isTrueWithDefaultErrorHandling(scope, () -> {
      return scope.getCurrentEntry().isSearchActive();
    }, false);
  }

}
