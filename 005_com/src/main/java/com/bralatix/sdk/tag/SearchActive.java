/*
 * Condition tag that is true when the current journal request's search-active flag is set.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class SearchActive extends BooleanTag {

  @Override
  public boolean isTrue(final Scope scope) {
    return scope.getCurrentJournalRequest().getSearchActive();
  }
}
