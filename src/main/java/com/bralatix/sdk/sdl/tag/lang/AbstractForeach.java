package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loops over an iterable. For each element a scope variable is set to the element, a scope variable fetches the current index, and a new
 * scope is created with that variable.
 */
@Beta
public abstract class AbstractForeach<S extends Iterable<T>, T> extends IteratorLoopTag<T, ForeachData<S, T>> {

  public static final String ATTR_SET = "set";

  public static final String ATTR_INDEX = "index";

  public static final String ATTR_SORT = "sort";

  public static final String ATTR_INITIAL_INDEX = "initialindex";

  public static final String DEFAULT_INDEX_VARIABLE_NAME = "foreach.index";

  public static final String DEFAULT_VARIABLE_NAME = "foreach.current";

  public AbstractForeach(Configuration config) {
    super(config);
  }

  /**
   * A null source returns null, which means the loop body is not run. Otherwise the set, index,
   * and initial-index attribute values are all captured once, before iteration starts.
   */
  @Override
  protected final ForeachData<S, T> getValues(Scope scope, Scope localScope) {
    S source = getSource(scope);
    if (source == null) {
      return null;
    }
    return new ForeachData<S, T>(source, getSetAttribute(scope), getIndexAttribute(scope), getInitialIndex(scope));
  }

  /**
   * Gets the source object for the loop
   */
  public abstract S getSource(Scope scope);

  /**
   * The order matters here. The named variable and index are set first, then the current object
   * hook runs, and finally the subclass hook runs, so later hooks can see the earlier values.
   */
  @Override
  protected final void modifyScope(Scope scope, ForeachData<S, T> data, T current, int loopIndex) {
    // the variable to place in scope
    // note, this is a legacy name and could conflict with an
    // "actual" "current" scope object
    scope.setVariable(data.getVariableName(), current);
    // the current index being looped  (starting at initialIndex)
    int index = data.getCurrentIndex();
    // to place in scope
    scope.putIntProperty(data.getIndexVariableName(), index);

    // set so that any param tags can pick up this object
    setCurrentObject(scope, current);

    // let subclasses do anything they want to the scope
    modifyScope(scope, current, index);
  }

  /**
   * Gets the initial foreach index
   * 
   * @param scope the scope
   * @return the index to start the foreach
   */
  protected int getInitialIndex(Scope scope) {
    // A missing or non-integer attribute starts the index at 0.
    return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_INITIAL_INDEX, scope), 0);
  }

  /**
   * Resolve the current index variable
   * 
   * @param scope the scope
   * @return the index variable, taking into account the user setting
   */
  protected String getIndexAttribute(Scope scope) {
    return getAttributeValue(ATTR_INDEX, scope, DEFAULT_INDEX_VARIABLE_NAME);
  }


  /**
   * Resolve the scope where the current loop object will be set. This is used by default in all foreach loops, and is often used
   * in conjunction with the {@code param} tag.
   */
  protected String getSetAttribute(Scope scope) {
    // An explicit "set" attribute takes precedence over the configured default name.
    return getAttributeValue(ATTR_SET, scope, getDefaultSetAttribute(scope));
  }

  /**
   * Gets the default set attribute. Unless overridden, uses
   * the configured {@code set} property, falling back to {@code foreach.current}.
   */
  protected String getDefaultSetAttribute(Scope scope) {
    // The value is read from configuration on each call, so the default variable name can change
    // without a new tag instance.
    return SimpleProperties.loadString(getConfiguration(), ATTR_SET, DEFAULT_VARIABLE_NAME);
  }

  /**
   * Gets if the children foreach should be sorted
   * 
   * @param scope the scope
   * @return <code>true</code> if the foreach should be sorted before looping
   */
  protected boolean shouldSort(Scope scope) {
    // A missing or unparseable value means no sorting.
    return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT, scope), false);
  }

  /**
   * Gives subclasses a hook to place stuff in current scope.
   * This is invoked for each element when the loop variable is being set.
   * 
   * @param scope current scope
   * @param current the foreach value
   */
  protected void setCurrentObject(Scope scope, T current) {
    // do nothing
  }

  /**
   * Gives subclasses a hook to modify the loop scope
   * 
   * @param scope the loop scope
   * @param current the current foreach object
   * @param index the foreach index
   */
  protected void modifyScope(Scope scope, T current, int index) {
    // does nothing by default
  }

}
