/*
 * Lists the label names of the scope's current label name bucket for one project. That project
 * comes from the proj attribute when it names a valid project, and otherwise from the scope.
 * Without a current bucket, a warning is logged and an empty iterator is returned.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNamesTag;

public final class LabelNameBucketLabelNames extends LabelNamesTag {
  private static final String ATTR_PROJ = "proj"; //$NON-NLS-1$

  /**
   * Falls back in order to the scope's project, then the current entry's containing project, then
   * the only project of the current journal request.
   */
  public static final Project getCurrentProject(Scope scope) {
    Project proj = scope.getCurrentProject();
    if (proj != null) {
      return proj;
    }
    Entry entry = scope.getCurrentEntry();
    if (entry != null) {
      return entry.getContainingProject();
    }
    return scope.getCurrentJournalRequest().getOnlyProject();
  }

  public LabelNameBucketLabelNames(Configuration config) {
    super(config);
  }

  @Override
  public final LabelNameIterator getLabelNameIterator(Scope scope) {
    LabelNameBucket bucket = scope.getCurrent(LabelNameBucket.class);
    if (bucket == null) {
      logMissingObjectWarning(scope, LabelNameBucket.class);
      return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
    }
    return bucket.getLabelNames(scope.getContext(), getProject(scope));
  }

  private final Project getProject(Scope scope) {
    String val = getAttributeValue(ATTR_PROJ, scope);
    if (val != null) {
      Project valProj =
          scope.getContext().getSdkFactory().createProjectFromIdOrName(val);
      // For example, a proj value naming no existing project gives an invalid project, so the
      // scope's project is used instead.
      if (valProj.isValid()) {
        return valProj;
      }
    }
    return getCurrentProject(scope);
  }

}
