/*
 * Clears the store's local properties through the shared forEachProperty loop, ignoring the name
 * and value it is given, so the clear runs once per supplied pair and per non-reserved attribute.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

/**
 * Clears the local properties of the PropStore.
 */
public final class PropStoreClear extends PropStoreTag
{
    private static final ToBooleanBiFunction<String, String> storeClearer(final PropStore store)
    {
        return (name, value) -> {
            // The store's result decides whether PropStoreTag commits; with no attributes to
            // iterate, the clear never runs.
            return store.clearLocalProperties();
        };
    }
    
    public PropStoreClear(final Configuration config)
    {
        super(config);
    }

    @Override
    protected final boolean applyChanges(final Scope scope, final PropStore store)
    {
        return this.forEachProperty(scope, storeClearer(store));
    }
}
