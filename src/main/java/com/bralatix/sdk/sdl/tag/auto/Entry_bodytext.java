package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.bodytext/&gt;
 * </p>
 *
 *  Displays the text of the current entry.<br>
 */
public final class Entry_bodytext extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_bodytext(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // The text is written straight to out inside the IO-aware wrapper, so any partial output made
    // before a failure is kept.
    runIOOperationWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().printBodyText(out));
  }

  /* <<< Tag <<< */

}
