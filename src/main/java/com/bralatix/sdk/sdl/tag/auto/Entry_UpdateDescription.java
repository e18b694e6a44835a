package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateDescription/&gt;
 * </p>
 *
 *  Displays the update comment provided when updating the current entry.<br>
 */
public final class Entry_UpdateDescription extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateDescription(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The lookup runs inside the lambda so that errors go to the default handling. An empty update
    // comment produces no output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getUpdateDescription());
  }

  /* <<< Tag <<< */

}
