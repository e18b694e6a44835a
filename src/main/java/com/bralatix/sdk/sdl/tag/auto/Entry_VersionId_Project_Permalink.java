package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.versionId.project.permalink/&gt;
 * </p>
 *
 *  Displays the permalink to the project seen in the current context.<br>
 */
public final class Entry_VersionId_Project_Permalink extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_VersionId_Project_Permalink(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The permalink is built with the scope's current URL generator, so the output changes with
    // the scope. Errors in the chain go to the default handling.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getVersionId().getProject().
                                                              getPermalink(scope.getCurrentUrlGenerator()));
  }

  /* <<< Tag <<< */

}
