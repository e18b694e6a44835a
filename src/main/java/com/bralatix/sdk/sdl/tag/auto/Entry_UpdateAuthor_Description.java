package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.description/&gt;
 * </p>
 *
 *  Displays the description of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_Description extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_Description(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // Each step of the chain is evaluated lazily inside the lambda, so a failure at the entry or
    // the author goes to the default error handling. A description that comes back empty prints
    // nothing.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().
                                                              getUpdateAuthor().getDescription());
  }

  /* <<< Tag <<< */

}
