/*
 * Loop tag over label names read from a scope variable; the variable's name comes from the
 * variable attribute, else from the configured variable property, else from the configuration's
 * name.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;

public class LabelNamesVariableTag extends LabelNamesTag {

  private static final String ATTR_VAR      = "variable";

  private final String configVariableName;

  public LabelNamesVariableTag(Configuration config) {
    super(config);
    configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
  }

  @Override
  final public LabelNameIterator getLabelNameIterator(Scope scope) {
    Object value = getValueFromVariable(scope,getAttributeValue(ATTR_VAR, scope, configVariableName));
    // The variable's value decides the iterator: an iterator is used as it is, any Iterable or
    // LabelName array is wrapped, and other objects go to a subclass hook.
    switch (value) {
      case null:
        // A missing value is logged and yields null, which the parent loop treats as empty.
        this.logMissingObjectWarning(scope, new NullPointerException("No variable value could be found to produce a LabelNameIterator"));
        return null;
      case LabelNameIterator lni:
        return lni;
      case Iterable<?> list:
        return getIteratorFromCollection(list);
      case LabelName[] arr:
        return getIteratorFromCollection(Arrays.asList(arr));
      default:
        // When the hook declines with null, an empty iterator is returned instead.
        return ObjectUtils.getIfNull(getIteratorFromOtherObject(value),LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR);
    }
  }

  protected LabelNameIterator getIteratorFromCollection(Iterable<?> collection) {
    return new CollectionLabelNameIterator((Iterable<? extends LabelName>) collection);
  }
  
  protected LabelNameIterator getIteratorFromOtherObject(Object val) {
    return null;
  }

}
