/*
 * Builds the cancellation entry source that, after a new cancellation is saved, runs the request's
 * done action and tags the article as Cancelled.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * Builds a cancellation source from the factory configuration and the default parameters for this
 * instance and form.
 */
public final class RingiRequestCancellationEntrySourceFactory extends EntrySourceFactory {

    public RingiRequestCancellationEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiRequestCancellationEntrySource createSource( Context context, GetProperty instanceConfiguration, FormDefinition formDefinition) throws AuthenticationException {
        // The source gets the factory's own configuration plus default parameters recomputed on
        // every call from the same context, instance configuration and form definition; nothing is
        // caught, so an AuthenticationException reaches the caller.
        return new RingiRequestCancellationEntrySource(context, getConfiguration(), formDefinition, instanceConfiguration, createDefaultParameters(context, instanceConfiguration, formDefinition) );
    }
}
