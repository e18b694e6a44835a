/*
 * Writes the content id of the icon that the current label returns for the current journal
 * request, and logs any failure during the lookup instead of throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the contentId of the current label's icon for the current
 * JournalRequest.
 *
 **/
public final class Label_Icon_ContentId extends Tag {
  public Label_Icon_ContentId(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      write_if_not_null(writer, scope.getCurrentLabel()
              .getIcon(scope.getCurrentJournalRequest())
              .getContentId());
    } catch (final NullPointerException e) {
      // A null current label or a null icon throws here before write_if_not_null is called, so the
      // tag writes nothing and logs a warning.
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
