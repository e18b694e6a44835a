package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.valid"&gt;
 * </p>
 *
 *  The included section is visible only if the current entry
 *  is currently valid.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.valid"&gt;
 * </p>
 *
 *  The included section is visible only if the current entry
 *  is not valid.<br>
 */
public final class Entry_Valid extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_Valid(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback on failure, so an entry that cannot be read is reported as not valid.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isValid(), false);
  }

  /* <<< BooleanTag <<< */

}
