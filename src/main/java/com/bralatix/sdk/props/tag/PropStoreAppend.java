/*
 * Appends values to PropStore properties: PropStoreTag.forEachProperty supplies each name/value
 * pair, and one of two appenders, chosen on each evaluation, adds it either as a list entry or by
 * joining it onto the existing value with a separator.
 */
package com.bralatix.sdk.props.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

public final class PropStoreAppend extends PropStoreTag
{
    /**
     * If this is "true" (the default), values are appended as list entries;
     * otherwise they are appended using the "separator" attribute.
     */
    private static final String ATTR_NAME_LIST_MODE = "listMode";

    /**
     * Always reports a change, so any appended pair makes PropStoreTag commit the store.
     */
    private static final ToBooleanBiFunction<String, String> listAppender(final PropStore store)
    {
        return (name, value) -> {
            store.appendToListProperty(name, value);
            return true;
        };
    }

    private static final ToBooleanBiFunction<String, String> normalAppender(final PropStore store, final String separator)
    {
        return (name, value) -> {
            store.appendToProperty(name, value, separator);
            return true;
        };
    }

    public PropStoreAppend(final Configuration config)
    {
        super(config);
    }

    @Override
    protected final boolean applyChanges(final Scope scope, final PropStore store)
    {
        // The separator is read only when list mode is off, with "," used if the attribute is
        // absent.
        return forEachProperty(scope, this
                .listMode(scope) ? listAppender(store) : normalAppender(store, getNormalSeparator(scope)));
    }

    private final boolean listMode(final Scope scope)
    {
        // true is passed as the fallback, so list mode is used unless the attribute converts to
        // false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NAME_LIST_MODE, scope), true);
    }
    
    private final String getNormalSeparator(final Scope scope)
    {
        return getAttributeValue("separator", scope, ",");
    }

    @Override
    protected Set<String> getCustomReservedAttributeNames(final Scope scope)
    {
        // Keeps these two control attributes from being appended as properties themselves.
        return ImmutableSet.of(ATTR_NAME_LIST_MODE, "separator");
    }
}
