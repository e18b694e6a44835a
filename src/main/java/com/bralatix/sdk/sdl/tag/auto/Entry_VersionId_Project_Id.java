package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.id/&gt;
 * </p>
 *
 *  Displays the ID of the project seen in the current context.<br>
 */
public final class Entry_VersionId_Project_Id extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Id(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // String.valueOf is applied to the project ID, so a null ID is printed as "null" rather than
    // being skipped. Failures earlier in the chain are still handled by the default error
    // handling.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getVersionId().
                                                                               getProject().getId()));
  }

  /* <<< Tag <<< */

}
