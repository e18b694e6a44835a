/*
 * Writes the local display name of the current label's label name, passing the scope's current
 * journal request to the lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the local displayName of the current label's labelName for the JournalRequest.
 *
 **/
public final class Label_LabelName_LocalDisplayName extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // The journal request is fetched only after the label and label name resolve, so a null
      // label fails before the scope is asked for the request.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getLocalDisplayName(scope.getCurrentJournalRequest()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
