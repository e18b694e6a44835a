/*
 * Base for loop tags whose label names come from a collection supplied by subclasses, optionally
 * narrowed by a named filter or a regex taken from the tag attributes, and then wrapped as an
 * iterator.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameFilter;

import java.util.Collection;

public abstract class LabelNameCollectionTag extends LabelNamesTag {

  public LabelNameCollectionTag(Configuration config) {
    super(config);
  }

  @Override
  final protected LabelNameIterator getLabelNameIterator(Scope scope) {
    Collection<? extends LabelName> labelNames = getLabelNames(scope);
    // Null passes straight through; the parent loop treats a null iterator as an empty set.
    if (labelNames == null) return null;
    if (!labelNames.isEmpty()) {
      LabelNameFilter lnf = getFilter(scope);
      if (lnf != null) labelNames = lnf.filter(labelNames);
    }
    return new CollectionLabelNameIterator(labelNames);
  }

  protected abstract Collection<? extends LabelName> getLabelNames(Scope scope);

  /**
   * The filter attribute wins over regex, and with neither attribute no filtering is done.
   */
  protected LabelNameFilter getFilter(Scope scope) {
    String filter = getAttributeValue("filter", scope);
    if (filter != null) return LabelNameFilter.getFilterByName(filter);
    String regex = getAttributeValue("regex", scope);
    if (regex != null) return LabelNameFilter.getFilterWithRegex(regex);
    return null;
  }

}
