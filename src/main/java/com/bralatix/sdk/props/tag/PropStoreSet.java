/*
 * Puts each name/value pair gathered by PropStoreTag.forEachProperty into the store with
 * putProperty, in the order the pairs are produced.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

/**
 * Specify multiple properties to store in the PropStore.
 */
public class PropStoreSet extends PropStoreTag
{
    public PropStoreSet(final Configuration config)
    {
        super(config);
    }

    private static final ToBooleanBiFunction<String, String> propertySetter(final PropStore store)
    {
        return (name, value) -> {
            // Always reports a change, so any property at all leads to a commit.
            store.putProperty(name, value);
            return true;
        };
    }

    @Override
    protected final boolean applyChanges(final Scope scope, final PropStore store)
    {
        return this.forEachProperty(scope, propertySetter(store));
    }
}
