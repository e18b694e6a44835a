package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 *  &lt;tr:entry.updateAuthor.preferredEmail/&gt;
 * </p>
 *
 *  Displays the preferred email of the user submitting the current entry.<br>
 */
public final class Entry_UpdateAuthor_PreferredEmail extends Tag {

  /**
   * Creates a new instance.
   *
   * @param configuration the SDK configuration to use.
   */
  public Entry_UpdateAuthor_PreferredEmail(Configuration configuration) {
    super(configuration);
  }


  /* >>> Tag >>> */

  @Override
  public final void eval(Scope scope, PrintWriter out) {
    // The preferred email depends on the scope's context, so the same author can yield different
    // addresses in different scopes. Errors in the lookup go to the default handling.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentEntry().getUpdateAuthor().
                                                              getPreferredEmail(scope.getContext()));
  }

  /* <<< Tag <<< */

}
