package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.updates"&gt;
 * </p>
 *
 *  The included section is visible only if the current entry
 *  has updates.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.updates"&gt;
 * </p>
 *
 *  The included section is visible only if the current entry
 *  has no updates.<br>
 */
public final class Entry_Updates extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_Updates(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback when the entry cannot be read, so a failed lookup is treated as the
    // entry having no updates.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().hasUpdates(), false);
  }

  /* <<< BooleanTag <<< */

}
