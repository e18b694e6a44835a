package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Iterator;

public abstract class LabelNamesTag
    extends
    SimpleIteratorLoopTag<LabelName> {

  /**
   * The iterator is built again each time iteration starts, so it reflects the scope at that
   * moment; a null iterator is taken as the empty one.
   */
  @Override
  protected final Iterable<? extends LabelName> getValues(
      final Scope scope,
      @SuppressWarnings("unused") final Scope localScope) {
    return new Iterable<LabelName>() {

      @Override
      public Iterator<LabelName> iterator() {
        final LabelNameIterator iter = getLabelNameIterator(scope);
        return iter != null ? iter : LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
      }
    };
  }

  /**
   * Each pass publishes the element as the current label name for nested tags.
   */
  @Override
  protected void modifyScope(final Scope scope,
                             @SuppressWarnings("unused") final Iterable<? extends LabelName> labelNames,
                             final LabelName labelName,
                             @SuppressWarnings("unused") final int loopCounter) {
    LabelNameTag.setCurrentLabelName(scope,
        labelName);
  }

  protected abstract LabelNameIterator getLabelNameIterator(Scope scope);

}
