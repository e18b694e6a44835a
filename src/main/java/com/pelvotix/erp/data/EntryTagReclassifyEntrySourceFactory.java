/*
 * Builds an EntryTagReclassifyEntrySource for each form, handing it this factory's configuration
 * together with default parameters derived from the context, form source config and definition.
 */
package com.pelvotix.erp.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * Factory to create the source.
 */
public final class EntryTagReclassifyEntrySourceFactory extends EntrySourceFactory {

    /**
     * Trivial no-op constructor needed for construction pattern.
     *
     * @param config
     */
    public EntryTagReclassifyEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final EntryTagReclassifyEntrySource createSource(Context context, GetProperty formSourceConfig,
            FormDefinition definition) throws AuthenticationException {
        // createDefaultParameters may throw AuthenticationException, which this method passes on
        // to its caller.
        return new EntryTagReclassifyEntrySource(context, getConfiguration(), definition, formSourceConfig,
                createDefaultParameters(context, formSourceConfig, definition));
    }
}
