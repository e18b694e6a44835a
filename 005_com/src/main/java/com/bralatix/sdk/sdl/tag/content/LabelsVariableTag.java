/*
 * Loops over labels taken from a scope variable, named by the variable attribute or else by a name
 * fixed at configuration time. The value may be a LabelSet, a Collection, a Label array or a
 * LabelIterator; anything but a LabelSet is wrapped in a new LabelSet. When a LabelNameBucket is
 * in scope it selects the labels; otherwise LabelsTag's system, all and pattern choice applies.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LabelsVariableTag extends LabelsTag {

  private static final String ATTR_VAR = "variable";
  
  /**
   * Volatile, so the name set in setConfiguration is visible to threads that later evaluate the
   * tag.
   */
  private volatile String configVariableName = null;
  
  /**
   * Resolves the default variable name once per configuration: the variable property, else the
   * configuration's own name.
   */
  @Override
  public final void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    
    // initialize this at config time because it looks up properties
    configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
  }
  
  @Override
  protected final LabelSet getLabels(Scope scope) {
    Object val = getValueFromVariable(scope, getAttributeValue(ATTR_VAR, scope, configVariableName));
    if (val == null) {
      logMissingObjectWarning(scope, new MissingObjectException("LabelSet or other object"));
      return null;
    }

    if (val instanceof LabelSet) {
      return (LabelSet) val;
    } 
    
    // otherwise, try to wrap in an instance
    Collection<? extends Label> labels = getCollection(scope, val);
    if (labels == null) {
      return null;
    }
    
    return LabelSet.createInstanceFromCollection(scope.getContext(), labels);
  }

  @SuppressWarnings("unchecked")
  protected Collection<? extends Label> getCollection(Scope scope, Object val) {
    if (val instanceof Collection<?> collection) {
      return (Collection<? extends Label>) collection;
    } else if (val instanceof Label[] array) {
      return Arrays.asList(array);
    } else if (val instanceof LabelIterator iter) {
      List<Label> labels = new ArrayList<>();
      // A LabelIterator is drained into a new list, so the iterator is consumed here.
      CollectionsUtil.addFromIterator(iter, labels);
      return labels;
    } else {
      logWarning(scope, new IllegalArgumentException(), 
          "Failed to convert " + val + " to a Collection of " + Label.class.getSimpleName() + " objects");
    }
    return null;
  }
  
  @Override
  protected LabelNameBucket getLabelNameBucket(Scope scope) {
    // Without a bucket in scope, a warning is logged and null is returned, so label selection
    // falls back to LabelsTag's attribute-driven choice.
    LabelNameBucket bucket = scope.getCurrent(LabelNameBucket.class);
    if (bucket == null) {
      logMissingObjectWarning(scope, LabelNameBucket.class);
      return null;
    }

    return bucket;
  }

}
