package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.name/&gt;
 * </p>
 *
 *  Displays the short name of the current entry.<br>
 */
public final class Entry_VersionId_Name extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Name(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The chain runs inside the lambda so that failures at the entry or version ID get the default
    // error handling. An empty name writes nothing.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().getName());
  }

  /* <<< Tag <<< */

}
