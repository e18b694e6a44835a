package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.URL/&gt;
 * </p>
 *
 *  Displays the URL of the current entry seen in the current context.</br>
 */
public final class Entry_VersionId_URL extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_URL(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The URL is built by the scope's current URL generator, so the same entry can render
    // differently across scopes. Failures in the lookup go to the default handling.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().
                                                              getURL(scope.getCurrentUrlGenerator()));
  }

  /* <<< Tag <<< */

}
