package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.updateAuthor.namedAccount"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is a named account.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.updateAuthor.namedAccount"&gt;
 * </p>
 *
 *  The included section is visible only if the user submitting
 *  the current entry is not a named account.<br>
 */
public final class Entry_UpdateAuthor_NamedAccount extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_NamedAccount(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback when the entry or author cannot be resolved, so a lookup failure reads
    // the same as not being a named account.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getUpdateAuthor().isNamedAccount(), false);
  }

  /* <<< BooleanTag <<< */

}
