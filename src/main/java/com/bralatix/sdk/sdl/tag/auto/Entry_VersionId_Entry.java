package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.entry/&gt;
 * </p>
 *
 *  Displays the ordinal of the current entry.<br>
 */
public final class Entry_VersionId_Entry extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Entry(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // String.valueOf converts the entry ordinal to text. A null value prints as "null" instead of
    // being treated as empty.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getVersionId().getEntry()));
  }

  /* <<< Tag <<< */

}
