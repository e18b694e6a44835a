package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.key/&gt;
 * </p>
 *
 *  Displays the key of the project seen in the current context.<br>
 */
public final class Entry_VersionId_Project_Key extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Key(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The chain runs inside the lambda so that errors go to the default handling. An empty key is
    // not written.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().getProject().getKey());
  }

  /* <<< Tag <<< */

}
