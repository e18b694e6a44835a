package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.bodyhtmltext/&gt;
 * </p>
 *
 *  Displays the HTML text of the current entry.<br>
 */
public final class Entry_bodyhtmltext extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_bodyhtmltext(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // The HTML text is written straight to out inside the IO-aware wrapper, so any output produced
    // before a failure is kept.
    runIOOperationWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().printBodyHtmlText(out));
  }

  /* <<< Tag <<< */

}
