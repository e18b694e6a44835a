/*
 * Writes the content id of the icon that the current label's label name returns for the current
 * journal request, and logs any failure instead of throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates to the contentId of the current labelName's icon for the current
 * JournalRequest.
 *
 **/
public final class Label_LabelName_Icon_ContentId extends Tag {
  public Label_LabelName_Icon_ContentId(Configuration configuration) {
      super(configuration);
  }


  public final void eval(final Scope scope, final PrintWriter writer)
      throws IOException {
    try {
      // The chain reads the current label, then its label name, then the icon, in that order, so a
      // null at any link jumps to the NullPointerException handler before anything is written.
      write_if_not_null(writer, scope.getCurrentLabel()
              .getLabelName()
              .getIcon(scope.getCurrentJournalRequest())
              .getContentId());
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (final RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

}
