package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.fqid/&gt;
 * </p>
 *
 *  Displays the fully qualified ID of the current entry.<br>
 */
public final class Entry_VersionId_Fqid extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Fqid(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // String.valueOf is applied to the fqid, so a null value is written as "null" rather than
    // suppressed as empty output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getVersionId().getFqid()));
  }

  /* <<< Tag <<< */

}
