package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.handle/&gt;
 * </p>
 *
 *  Displays the handle of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_Handle extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_Handle(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The lookup runs inside the lambda so that failures anywhere in the chain get the default
    // error handling. An empty handle produces no output.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getUpdateAuthor().getHandle());
  }

  /* <<< Tag <<< */

}
