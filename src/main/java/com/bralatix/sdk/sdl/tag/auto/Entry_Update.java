package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.update"&gt;
 * </p>
 *
 *  The included section is visible only for entries that have the
 *  "<tt>Update</tt>" state.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.update"&gt;
 * </p>
 *
 *  The included section is visible only for entries that do not have
 *  the "<tt>Update</tt>" state.<br>
 */
public final class Entry_Update extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_Update(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // False is the fallback on failure, so an entry whose state cannot be read is treated as not
    // having the Update state.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isUpdate(), false);
  }

  /* <<< BooleanTag <<< */

}
