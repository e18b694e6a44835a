package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loop over an Iterable that exposes each item and its index as scope variables named by the "set"
 * and "index" attributes.
 */
@Beta
public abstract class AbstractForeach<S extends Iterable<T>, T>
extends IteratorLoopTag<T, ForeachData<S, T>> {

    /**
     * Attribute names.
     */
    public static final String ATTR_SET = "set";
    public static final String ATTR_INDEX = "index";
    public static final String ATTR_SORT = "sort";
    public static final String ATTR_INITIAL_INDEX = "initialindex";

    public static final String DEFAULT_INDEX_VARIABLE_NAME = "foreach.index";
    public static final String DEFAULT_VARIABLE_NAME = "foreach.current";

    /**
     * Return the source to iterate over for this loop.
     *
     * @return The values, one for each iteration of the loop, or null
     */
    public abstract S getSource(Scope scope);

    @Override
    protected final ForeachData<S, T> getValues(Scope scope, Scope localScope) {
        final S source = getSource(scope);
        // A null source yields no loop data.
        if (source == null) {
            return null;
        }
        return new ForeachData<>(source, getSetAttribute(scope),
                getIndexAttribute(scope), getInitialIndex(scope));
    }

    protected int getInitialIndex(Scope scope) {
        // Missing or unparseable "initialindex" starts the index at 0.
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_INITIAL_INDEX, scope), 0);
    }

    protected String getIndexAttribute(Scope scope) {
        return getAttributeValue(ATTR_INDEX, scope, DEFAULT_INDEX_VARIABLE_NAME);
    }

    protected String getSetAttribute(Scope scope) {
        return getAttributeValue(ATTR_SET, scope, getDefaultSetAttribute(scope));
    }

    /**
     * The tag configuration can change the default item variable name; otherwise "foreach.current"
     * is used.
     */
    protected String getDefaultSetAttribute(Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), ATTR_SET, DEFAULT_VARIABLE_NAME);
    }

    protected boolean shouldSort(Scope scope) {
        return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT, scope), false);
    }

    protected void setCurrentObject(Scope scope, T t) {
        // default implementation does nothing
    }

    /**
     * Order matters here: the item and index variables are set before the subclass hooks run, so
     * those hooks can read them.
     */
    @Override
    protected final void modifyScope(Scope scope, ForeachData<S, T> data,
            T t, int loopIndex) {
        // set the variable in the scope
        scope.setVariable(data.getVariableName(), t);

        // calculate the index
        final int index = data.getCurrentIndex();
        // The index comes from the loop data, not from loopIndex, so it honours the initial index.
        scope.putIntProperty(data.getIndexVariableName(), index);

        // do work needed by the specific iterator subclass
        setCurrentObject(scope, t);
        // allow subclasses to customize the scope
        modifyScope(scope, t, index);
    }

    /**
     * Allow subclasses to customize the scope.
     *
     * @param scope evaluation scope
     *
     * @param t the current item being evaluated
     *
     * @param currentIndex the currentIndex
     */
    protected void modifyScope(Scope scope, T t, int currentIndex) {
        // default does nothing
    }

}
