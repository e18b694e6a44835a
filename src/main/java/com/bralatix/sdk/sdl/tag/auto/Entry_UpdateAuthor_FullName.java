package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.fullName/&gt;
 * </p>
 *
 *  Displays the full name of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_FullName extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_FullName(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The chain runs inside the lambda, so a missing entry or author is routed to the default
    // error handling. An empty full name is not written.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getUpdateAuthor().getFullName());
  }

  /* <<< Tag <<< */

}
