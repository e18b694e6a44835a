package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 *  &lt;if expr="$record.Entry.versionId.project.active"&gt;
 * </p>
 *
 *  The included section is visible only if the project
 *  seen in the current context is currently active.<br>
 *
 * <p>
 *  &lt;unless expr="$record.Entry.versionId.project.active"&gt;
 * </p>
 *
 *  The included section is visible only if the project
 *  seen in the current context is not active.<br>
 */
public final class Entry_VersionId_Project_Active extends BooleanTag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Active(Configuration configuration) {
    super(configuration);
  }


  /* >>> BooleanTag >>> */

  @Override
  public final boolean isTrue(Scope scope) {
    // The whole chain down to isActive runs inside the lambda, so a missing project yields false,
    // the same as an inactive one.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getVersionId().getProject().isActive(), false);
  }

  /* <<< BooleanTag <<< */

}
