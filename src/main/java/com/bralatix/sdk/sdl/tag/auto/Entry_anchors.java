package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.anchors/&gt;
 * </p>
 *
 *  Generates HREF anchors to the current entry's inline images.<br>
 */
public final class Entry_anchors extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_anchors(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // printAnchors writes straight to out, so any output written before a failure stays in the
    // stream. The default error handling only deals with the exception.
    runWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().printAnchors(out));
  }

  /* <<< Tag <<< */

}
