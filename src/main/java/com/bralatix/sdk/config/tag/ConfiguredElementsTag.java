package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Collections;
import java.util.List;

/**
 * Tag that iterates over ConfiguredElements.
 */
public abstract class ConfiguredElementsTag <C extends ConfiguredElement> extends SimpleIteratorLoopTag<C> {

    public static final String ATTR_SORT = "sort";
    
    /**
     * Sets the given element as the current ConfiguredElement in scope.
     */
    public static final void setCurrentConfiguredElement (Scope scope, ConfiguredElement configuredElement) {
        // Property lookups then resolve against the element's configuration, and nested scopes see
        // it through getCurrent.
        scope.setCurrent(ConfiguredElement.class, configuredElement);

        // Set also as current for properties
        PropertyProvider.setCurrentGetProperty(scope, configuredElement.getConfiguration());
    }
    
    /**
     * @return The current ConfiguredElement in scope, or any of its parent scopes.
     */
    public static final ConfiguredElement getCurrentConfiguredElement (Scope scope) {
        return scope.getCurrent(ConfiguredElement.class);
    }
    
    public ConfiguredElementsTag(Configuration config) {
        super(config);
    }

    @Override
    protected final void modifyScope(Scope scope, Iterable<? extends C> all, C current, int countItem) {
        // Runs before the subclass hook, so modifyScopeForElement can override the property
        // provider set here.
        setCurrentConfiguredElement(scope, current);
        modifyScopeForElement(scope, current);
    }


    /**
     * A method to modify the scope before letting it evaluate the children tags each time through the loop. Providers should use this method
     * instead of overriding modifyScope (scope, all, current, countItem).
     * 
     * @param underlyingScope
     * @param current
     */
    protected abstract void modifyScopeForElement(Scope underlyingScope, C current);
    
    /**
     * @param scope
     * @return The values provided by this tag.
     */
    @Override
    protected abstract Iterable <? extends C> getValues (Scope scope, Scope underlyingScope);

    /**
     * @param scope
     * @return True if the tag should be sorted by default (ie, if no "sort" attribute is specified)
     */
    protected boolean getSortByDefault (Scope scope) {
        return true;
    }
    
    /**
     * @return True if the ConfiguredElements should be sorted. If the 'sort' attribute is not specified, returns getSortByDefault(Scope).
     */
    protected final boolean shouldSort (Scope scope) {
        // Returned boolean value defaults to getSortByDefault but the attribute can override
        return NativeTypeConversion.stringToBoolean(
                                                    getAttributeValue(ATTR_SORT, scope, null),
                                                    getSortByDefault(scope));
    }

    /**
     * @param scope
     * @param list
     * @return The list, sorted in place if shouldSort(Scope) is true.
     */
    protected final Iterable<? extends C> getSorted (Scope scope, List <C> list) {
        // Sorts the caller's list in place using the elements' natural ordering; with sorting off,
        // the original order is kept.
        if (shouldSort(scope)) {
            Collections.sort(list);
        }

        return list;
    }

}
