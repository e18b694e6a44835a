/*
 * Builds the request entry source, which blocks submissions with skipped reviewer slots or no
 * reviewers, pairing the factory's configuration with default parameters derived from the given
 * inputs.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class RingiRequestEntrySourceFactory extends EntrySourceFactory {

    public RingiRequestEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiRequestEntrySource createSource( Context context, GetProperty instanceConfiguration, FormDefinition formDefinition) throws AuthenticationException {
        // Nothing is caught here, so an AuthenticationException raised while building reaches the
        // caller.
        return new RingiRequestEntrySource(context, getConfiguration(), formDefinition, instanceConfiguration, createDefaultParameters(context, instanceConfiguration, formDefinition) );
    }
}
