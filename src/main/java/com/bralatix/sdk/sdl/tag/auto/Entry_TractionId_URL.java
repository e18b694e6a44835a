package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.tractionId.URL/&gt;
 * </p>
 *
 *  Displays the URL to the latest version of the current entry.</br>
 */
public final class Entry_TractionId_URL extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_TractionId_URL(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The whole chain from the scope down to getURL runs inside the lambda, so a missing entry or
    // ID is caught by the default error handling. An empty result writes nothing.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getTractionId().
                                                              getURL(scope.getCurrentUrlGenerator()));
  }

  /* <<< Tag <<< */

}
