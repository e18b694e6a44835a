/*
 * Loop tag base whose label names come from a label name set; subclasses decide how that set is
 * turned into an iterator.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * A Tag which loops through the set of LabelName values.
 */
public abstract class LabelNameSetTag extends LabelNamesTag {

  public LabelNameSetTag(Configuration config) {
    super(config);
  }

  @Override
  final protected LabelNameIterator getLabelNameIterator(Scope scope) {
    LabelNameSet set = getLabelNameSet(scope);
    // A null set short-circuits to a null iterator, which the parent loop treats as empty.
    if (set == null) return null;
    return getLabelNameIterator(scope,set);
  }

  protected abstract LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet set);

  protected LabelNameSet getLabelNameSet(Scope scope) {
    // A label group in scope takes precedence over the request's project.
    LabelGroup group = scope.getCurrent(LabelGroup.class);
    if (group != null) return group.getLabels();
    return scope.getCurrentJournalRequest().getProject().getLabelNames(scope.getContext());
  }

}
