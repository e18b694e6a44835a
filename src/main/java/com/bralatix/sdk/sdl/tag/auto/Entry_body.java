package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.body/&gt;
 * </p>
 *
 *  Displays the body of the current entry in both the textual
 *  and the HTML format (body element only).<br>
 */
public final class Entry_body extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_body(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // The body streams straight to out inside the IO-aware wrapper. Any text already written
    // before a failure stays in the output.
    runIOOperationWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().printBody(out));
  }

  /* <<< Tag <<< */

}
