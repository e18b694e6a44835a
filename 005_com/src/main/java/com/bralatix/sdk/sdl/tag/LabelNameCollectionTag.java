package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameFilter;

import java.util.Collection;

/**
 * This base class implements getLabelNameIterator(Scope) using a utility method; but delegates getting
 * the collection to a subclass.
 *
 */
public abstract class LabelNameCollectionTag extends LabelNamesTag {
    protected LabelNameCollectionTag(Configuration config) {
        super(config);
    }


  @Override
  protected final LabelNameIterator getLabelNameIterator(Scope scope) {

    // A null collection yields a null iterator rather than an empty one.
    Collection<? extends LabelName> labelNames = getLabelNames(scope);
    if (labelNames == null) {
      return null;
    }

    // allow filtering
    if(!labelNames.isEmpty()) {
      LabelNameFilter lnf = getFilter(scope);
      if(lnf != null) {
        labelNames = lnf.filter(labelNames);
      }
    }

    return new CollectionLabelNameIterator(labelNames);
  }

  protected abstract Collection<? extends LabelName> getLabelNames(Scope scope);

  /**
   * Returns a filter from the filter or regex attribute, or null if neither is set.
   */
  protected LabelNameFilter getFilter(Scope scope) {
    // look for filter=
    String filter = getAttributeValue("filter", scope);
    if(filter != null) {
      return LabelNameFilter.getFilterByName(filter);
    }

    // look for regex=
    String regex = getAttributeValue("regex", scope);
    if(regex != null) {
      return LabelNameFilter.getFilterWithRegex(regex);
    }

    return null;
  }
}
