/*
 * Writes the description of the current label's label name, passing the scope's current journal
 * request to the description lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current labelName's description for the JournalRequest.
 *
 **/
public final class Label_LabelName_Description extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // Java evaluates the receiver chain before the argument. So if the label is null, the
      // exception is thrown before the journal request is ever fetched from the scope.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getDescription(scope.getCurrentJournalRequest()));
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
