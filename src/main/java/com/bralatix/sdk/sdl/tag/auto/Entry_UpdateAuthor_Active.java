package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.updateAuthor.active"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is currently active.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.updateAuthor.active"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is not active.<br>
 */
public final class Entry_UpdateAuthor_Active extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_Active(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // The call to getUpdateAuthor sits inside the lambda, so a missing author falls under the
    // error handling as well. The result is false, the same as an inactive user.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getUpdateAuthor().isActive(), false);
  }

  /* <<< BooleanTag <<< */

}
