package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.completedOnTime"&gt;
 * </p>
 *
 *  The included section is visible only if the current entry was completed on time.<br>
 */
public final class Entry_completedontime extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_completedontime(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback when the entry cannot be read, so the section stays hidden whenever
    // the lookup fails.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().wasCompletedOnTime(), false);
  }

  /* <<< BooleanTag <<< */

}
