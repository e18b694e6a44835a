package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.updateAuthor.valid"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is currently valid.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.updateAuthor.valid"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is not valid.<br>
 */
public final class Entry_UpdateAuthor_Valid extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_Valid(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback on failure, so an author that cannot be resolved is treated as not
    // valid.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getUpdateAuthor().isValid(), false);
  }

  /* <<< BooleanTag <<< */

}
