/*
 * Loop tag over the label names of the current label group, or of the journal request's project
 * when no group is in scope, keeping only names that match the status filter read from the
 * required status property.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;

public final class LabelGroupOrProjectLabelNamesTag extends LabelNameSetTag {

  private static final String PROP_NAME_STATUS = "status";

  private final ActiveStatusFilter status;

  public LabelGroupOrProjectLabelNamesTag(Configuration config) {
    super(config);
    this.status = getRequiredEnumPropertyValue(config, PROP_NAME_STATUS, ActiveStatusFilter.class);
  }

  @Override
  final protected LabelNameSet getLabelNameSet(Scope scope) {
    LabelGroup group = scope.getCurrent(LabelGroup.class);
    if (group != null) return group.getLabels();
    return scope.getCurrentJournalRequest().getProject().getLabelNames(scope.getContext());
  }

  @Override
  final protected LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet set) {
    // The status is read once at construction, so every evaluation of this tag applies the same
    // filter.
    return set.get(status);
  }

}
