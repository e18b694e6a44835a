/*
 * Base for label-name loops whose subclass supplies a collection. The collection is turned into
 * the iterator LabelNamesTag walks, optionally narrowed by a filter attribute.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameFilter;

import java.util.Collection;

public abstract class LabelNameCollectionTag
    extends
    LabelNamesTag {

  /**
   * {@inheritDoc}
   */
  @Override
  protected final LabelNameIterator getLabelNameIterator(final Scope scope) {
    // A null collection yields a null iterator. An empty collection skips filtering and still
    // yields an empty iterator.
    Collection<? extends LabelName> labelNames = getLabelNames(scope);
    if (labelNames == null) {
      return null;
    }

    if (!labelNames.isEmpty()) {
      final LabelNameFilter lnf = getFilter(scope);
      if (lnf != null) {
        labelNames = lnf.filter(labelNames);
      }
    }

    return new CollectionLabelNameIterator(
        labelNames);
  }

  protected abstract Collection<? extends LabelName> getLabelNames(Scope scope);

  /**
   * "filter" names a predefined filter and takes precedence over "regex". With neither attribute
   * set, no filtering happens.
   */
  protected LabelNameFilter getFilter(final Scope scope) {
    final String filter = getAttributeValue("filter",
        scope);
    if (filter != null) {
      return LabelNameFilter.getFilterByName(filter);
    }
    final String regex = getAttributeValue("regex",
        scope);
    if (regex != null) {
      return LabelNameFilter.getFilterWithRegex(regex);
    }
    return null;
  }

}
