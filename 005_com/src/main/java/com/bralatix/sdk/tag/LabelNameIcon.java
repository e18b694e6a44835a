package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 *
 * Tests to see if the current {@link LabelName} has any icon implementation.
 */
public class LabelNameIcon
    extends
    BooleanTag {

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isTrue(final Scope scope) {
    // A missing current label name is logged as a warning and counts as false.
    final LabelName labelName = LabelNameTag.getCurrentLabelName(scope);

    // one must have a current LabelName
    if (labelName == null) {
      logMissingObjectWarning(scope,
          LabelName.class);
      return false;
    }

    // we do have a LabelName - just test true or false
    if (labelName.getIcon(scope.getCurrentJournalRequest()) != null) {
      return true;
    } else {
      return false;
    }
  }
}
