package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.unlocked"&gt;
 * </p>
 *
 *  The included section is visible only for entries that are not locked.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.unlocked"&gt;
 * </p>
 *
 *  The included section is visible only for entries that are locked.<br>
 */
public final class Entry_Unlocked extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_Unlocked(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback when the entry cannot be read, so a failed lookup behaves like a
    // locked entry. A surrounding unless block then shows its section.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isUnlocked(), false);
  }

  /* <<< BooleanTag <<< */

}
