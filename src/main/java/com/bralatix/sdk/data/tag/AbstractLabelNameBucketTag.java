/*
 * Boolean tag that asks a subclass for a label name bucket and, when one is found, publishes it to
 * the scope as the current LabelNameBucket along with its name and display name variables. The
 * static publisher is also called by the bucket loop tag, so each way of selecting a bucket
 * exposes the same variables.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractLabelNameBucketTag extends BooleanScopeTag {
  protected static final String VAR_CURRENT_LABEL_NAME_BUCKET_NAME =
      "labelnamebucket.name"; //$NON-NLS-1$
  protected static final String VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME =
      "labelnamebucket.displayname"; //$NON-NLS-1$

  /**
   * Expects a non-null bucket, since its name and display name are read.
   */
  public static final void
      setCurrentLabelNameBucket(Scope scope, LabelNameBucket labelNameBucket) {
    scope.setCurrent(LabelNameBucket.class, labelNameBucket);
    scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_NAME,
        labelNameBucket.getName());
    scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME,
        labelNameBucket.getDisplayName());
  }

  public AbstractLabelNameBucketTag(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    LabelNameBucket labelNameBucket = getLabelNameBucket(scope);
    if (labelNameBucket == null) {
      return false;
    }
    setCurrentLabelNameBucket(scope, labelNameBucket);
    return true;
  }

  protected abstract LabelNameBucket getLabelNameBucket(Scope scope);
}
