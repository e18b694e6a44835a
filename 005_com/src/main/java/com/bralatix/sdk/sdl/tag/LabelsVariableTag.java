/*
 * Resolves a named variable into a Labels object for label tags. getLabels fetches the value and
 * returns it unchanged if it is already Labels. Otherwise getIterator turns it into a
 * LabelIterator and getLabelsForIterator wraps that. Subclasses can override the protected hooks
 * to change how collections, other objects and iterators are converted.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Provides support for evaluations of variables that hold collections of labels.
 */
public class LabelsVariableTag extends LabelsTag implements RetrievalTag {
  private static final String ATTR_VAR = "variable";

  /**
   * Variable name used when the tag has no "variable" attribute. The constructor sets it from the
   * configuration's "variable" property and falls back to the configuration's name.
   */
  private volatile String configVariableName = null;

  public LabelsVariableTag(Configuration config) {
    super(config);
    configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
  }

  @Override
  public final LabelsTag.Labels getLabels(Scope scope) {
    // The "variable" attribute, evaluated in this scope, takes precedence over the configured
    // name.
    Object val = VariableLocalGet.retrieve(scope, this, getAttributeValue(ATTR_VAR, scope, configVariableName), "index");
    Labels rval;
    if (val instanceof LabelsTag.Labels) {
      rval = (Labels) val;
    } else {
      LabelIterator iter = getIterator(scope, val);
      rval = getLabelsForIterator(scope, iter);
    }
    return rval;
  }

  private final LabelIterator getIterator(Scope scope, Object val) {
    LabelIterator iter;
    if (val instanceof LabelIterator) {
      iter = (LabelIterator) val;
    } else if (val instanceof Collection<?>) {
      iter = getIteratorFromCollection((Collection<?>) val);
    } else {
      LabelIterator other = getIteratorFromOtherObject(val);
      // A null value also ends up here. Because the default hook returns null, it becomes an empty
      // iterator rather than a null one.
      if (other == null) {
        iter = LabelIterator.EMPTY_LABEL_ITERATOR;
      } else {
        iter = other;
      }
    }
    return iter;
  }

  protected LabelsTag.Labels getLabelsForIterator(Scope scope, LabelIterator iter) {
    Labels rval = new LabelsTag.SimplestLabels(iter);
    return rval;
  }

  protected LabelIterator getIteratorFromCollection(Collection<?> collection) {
    LabelIterator iter = new CollectionLabelIterator(collection);
    return iter;
  }

  protected LabelIterator getIteratorFromOtherObject(Object val) {
    return null;
  }

  @Override
  public final Object get(Scope scope, String name) {
    return scope.getVariable(name);
  }
}
