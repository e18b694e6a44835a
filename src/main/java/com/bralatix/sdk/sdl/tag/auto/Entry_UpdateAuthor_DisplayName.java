package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.displayName/&gt;
 * </p>
 *
 *  Displays the display name of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_DisplayName extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_DisplayName(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The lookup is deferred into the lambda so that errors anywhere in the entry-author chain are
    // handled by the default handler. An empty display name writes no output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().
                                                              getUpdateAuthor().getDisplayName());
  }

  /* <<< Tag <<< */

}
