/*
 * Boolean tag that is true when the current label name has an icon for the current journal
 * request.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class LabelNameIcon extends BooleanTag {

  public LabelNameIcon(Configuration config) {
    super(config);
  }

  @Override
  final public boolean isTrue(Scope scope) {
    LabelName labelName = LabelNameTag.getCurrentLabelName(scope);
    if (labelName == null) {
      // Without a current label name, it logs a warning and answers false.
      logMissingObjectWarning(scope, LabelName.class);
      return false;
    }
    return (labelName.getIcon(scope.getCurrentJournalRequest()) == null) ? false : true;
  }

}
