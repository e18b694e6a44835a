package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import org.apache.commons.lang3.ObjectUtils;

public abstract class LabelNamesTag extends SimpleIteratorLoopTag<LabelName> {

  public LabelNamesTag(Configuration config) {
    super(config);
  }

  final protected Iterable<? extends LabelName> getValues(Scope scope, final Scope localScope) {
    // Each iteration of the returned Iterable asks for a fresh iterator, so it may be traversed
    // more than once; a null iterator is taken as the empty one.
    return () -> ObjectUtils.getIfNull(getLabelNameIterator(scope), LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR);
  }


  @Override
  protected void modifyScope(Scope scope, Iterable<? extends LabelName> labelNames, LabelName labelName, int loopCounter) {
    LabelNameTag.setCurrentLabelName(scope, labelName);
  }

  /**
   * If this method returns null then it will be treated as if an empty set was returned.
   */
  abstract protected LabelNameIterator getLabelNameIterator(Scope scope);
}
