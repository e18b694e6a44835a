/*
 * Scope tag that is true only when a current label exists; in that case the label's name becomes
 * the current label name for enclosed tags.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class LabelLabelName extends BooleanScopeTag {

  public LabelLabelName(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    Label label = scope.getCurrentLabel();
    if (label == null) return false;
    LabelNameTag.setCurrentLabelName(scope, label.getLabelName());
    return true;
  }

}
