package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;

public class LabelNamesVariableTag
    extends
    LabelNamesTag {

  private static final String ATTR_VAR = "variable";

  /**
   * Defaults to the tag's configured name when no variable property is set.
   */
  private volatile String configVariableName = null;

  @Override
  public final void setConfiguration(final Configuration config) {
    super.setConfiguration(config);
    this.configVariableName = SimpleProperties.loadString(config,
        ATTR_VAR,
        config.getName());
  }

  /**
   * Like others, this version also checks to see if you've defined the variable
   * on the tag. If so, it pulls that name of variable. If not, it uses the
   * default (tag) name as the variable name.
   */
  @Override
  public final LabelNameIterator getLabelNameIterator(final Scope scope) {
    LabelNameIterator iterator;

    // The tag attribute overrides the configured variable name.
    final String attrVariableName = getAttributeValue(ATTR_VAR,
        scope,
        this.configVariableName);
    final Object varObj = getValueFromVariable(scope,
        attrVariableName);
    // @formatter:off
    switch (varObj) {
      // A missing variable logs a warning and yields a null iterator, not an empty one.
      case null -> {
        logMissingObjectWarning(
            scope,
            new NullPointerException(
                "No variable value could be found to produce a LabelNameIterator"));
        iterator = null;
      }
      case LabelNameIterator iter -> {
        iterator = iter;
      }
      case Iterable<?> list -> {
        iterator = getIteratorFromCollection(list);
      }
      case LabelName[] arr -> {
        iterator = getIteratorFromCollection(Arrays.asList(arr));
      }
      // Unknown types go to the extension hook; if the hook returns null, the loop runs zero
      // times.
      default -> {
        iterator = (LabelNameIterator) ObjectUtils.defaultIfNull(
            getIteratorFromOtherObject(varObj),
            LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR);
      }
    }
    // @formatter:on

    return iterator;
  }

  /**
   * Default behavior is to create an iterator from the collection / array.
   *
   * @param collection
   */
  protected LabelNameIterator getIteratorFromCollection(final Iterable<?> collection) {
    return new CollectionLabelNameIterator(
        (Iterable<? extends LabelName>) collection);
  }

  /**
   * Extensions can produce an iterator from other, non-iterable variable
   * objects. Default behavior is to simply return null.
   *
   * @param varObj
   */
  protected LabelNameIterator getIteratorFromOtherObject(
                                                         @SuppressWarnings("unused") final Object varObj) {
    return null;
  }
}
