package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.displayName/&gt;
 * </p>
 *
 *  Displays the display name of the project seen in the current context.<br>
 */
public final class Entry_VersionId_Project_DisplayName extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_DisplayName(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // Errors at any step of the entry, version ID and project chain are routed to the default
    // handling. An empty display name produces no output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().
                                                              getProject().getDisplayName());
  }

  /* <<< Tag <<< */

}
