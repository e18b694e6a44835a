package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.id/&gt;
 * </p>
 *
 *  Displays the ID of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_Id extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_Id(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // String.valueOf turns the ID into text, so a null ID becomes the literal "null" and still
    // counts as non-empty output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentEntry().getUpdateAuthor().getId()));
  }

  /* <<< Tag <<< */

}
