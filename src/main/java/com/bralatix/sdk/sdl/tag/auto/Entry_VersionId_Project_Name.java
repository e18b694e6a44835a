package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.name/&gt;
 * </p>
 *
 *  Displays the short name of the project seen in the current context.<br>
 */
public final class Entry_VersionId_Project_Name extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Name(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The lookup runs inside the lambda so that failures get the default error handling. An empty
    // short name writes nothing.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().getProject().getName());
  }

  /* <<< Tag <<< */

}
