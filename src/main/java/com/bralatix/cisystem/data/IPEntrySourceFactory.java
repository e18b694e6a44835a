/*
 * Creates IPEntrySource instances for forms: createSource hands the new source this factory's
 * configuration, the form definition, the form's source configuration, and default parameters
 * built from that same context, source configuration and form definition.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class IPEntrySourceFactory extends EntrySourceFactory {

    /**
     * Creates an anew.
     * 
     * @param config a non-null config
     */
    public IPEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final IPEntrySource createSource(Context context, GetProperty formSourceConfig,
            FormDefinition formDefinition)
            throws AuthenticationException {
        // An AuthenticationException raised while building the source is not caught here; it goes
        // to the caller, as the method declares.
        return new IPEntrySource(context, getConfiguration(), formDefinition, formSourceConfig,
                createDefaultParameters(context, formSourceConfig, formDefinition));
    }
}
