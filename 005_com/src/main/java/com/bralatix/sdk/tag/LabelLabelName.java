/*
 * True only when the scope has a current label. It then publishes that label's name as the current
 * label name for nested tags such as LabelNameIcon.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class LabelLabelName
    extends
    BooleanScopeTag {

  @Override
  public boolean isTrue(final Scope scope) {
    final Label label = scope.getCurrentLabel();
    if (label == null) {
      return false;
    }
    LabelNameTag.setCurrentLabelName(scope,
        label.getLabelName());
    return true;
  }
}
