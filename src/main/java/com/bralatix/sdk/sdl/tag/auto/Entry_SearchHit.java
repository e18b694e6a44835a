/*
 * Boolean tag that tests whether the current entry is a search hit, via BooleanTag's
 * isTrueWithDefaultErrorHandling with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_SearchHit extends BooleanTag {

  public Entry_SearchHit(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(Scope scope) {
    return isTrueWithDefaultErrorHandling(scope, () -> {
      return scope.getCurrentEntry().isSearchHit();
    }, false);
  }

}
