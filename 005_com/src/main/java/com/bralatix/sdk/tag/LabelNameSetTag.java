/*
 * Base for label-name loops backed by a LabelNameSet. getLabelNameSet picks the set, and the
 * subclass's two-argument getLabelNameIterator chooses which names of it to walk.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;

public abstract class LabelNameSetTag
    extends
    LabelNamesTag {

  /**
   * {@inheritDoc}
   */
  @Override
  protected final LabelNameIterator getLabelNameIterator(final Scope scope) {
    final LabelNameSet set = getLabelNameSet(scope);
    // When there is no set, the result is a null iterator rather than an empty one.
    if (set == null) {
      return null;
    }

    return getLabelNameIterator(scope,
        set);
  }

  protected abstract LabelNameIterator getLabelNameIterator(Scope scope,
                                                            LabelNameSet set);

  /**
   * A label group placed in scope as current takes precedence over the labels of the journal
   * request's project.
   */
  protected LabelNameSet getLabelNameSet(final Scope scope) {
    final LabelGroup group = scope.getCurrent(LabelGroup.class);
    if (group != null) {
      return group.getLabels();
    }
    return scope.getCurrentJournalRequest()
        .getProject()
        .getLabels(
            scope.getContext());
  }
}
