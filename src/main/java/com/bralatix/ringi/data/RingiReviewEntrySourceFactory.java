/*
 * Builds a RingiReviewEntrySource on each request, passing the factory's configuration, the given
 * instance configuration and form definition, and default parameters derived from them.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * Builds a review source from the factory configuration and the default parameters for this
 * instance and form.
 */
public final class RingiReviewEntrySourceFactory extends EntrySourceFactory {

    public RingiReviewEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiReviewEntrySource createSource( Context context, GetProperty instanceConfiguration, FormDefinition formDefinition) throws AuthenticationException {
        // The default parameters are recomputed on every call, and an AuthenticationException
        // raised while building is not caught here but reaches the caller.
        return new RingiReviewEntrySource(context, getConfiguration(), formDefinition, instanceConfiguration, createDefaultParameters(context, instanceConfiguration, formDefinition) );
    }
}
