/*
 * Writes the compact rapid selector format of the current label's label name. Unlike the icon
 * tags, this chain takes no journal request or URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the current label's labelName's CompactRapidSelectorFormat.
 *
 **/
public final class Label_LabelName_CompactRapidSelectorFormat extends Tag {

  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // A null label or label name raises a NullPointerException before anything is written. It is
      // then logged as a missing object rather than thrown.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getCompactRapidSelectorFormat());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
