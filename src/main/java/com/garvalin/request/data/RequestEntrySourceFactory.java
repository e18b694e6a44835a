/*
 * Creates a RequestEntrySource for each call. It passes the factory's own configuration and
 * default parameters built from the given context, form config and definition, so forms using this
 * factory get the approval request field syncing.
 */
package com.garvalin.request.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * An EntrySourceFactory that creates RequestEntrySource instances.
 */
public final class RequestEntrySourceFactory extends EntrySourceFactory {

    public RequestEntrySourceFactory(Configuration config) {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final RequestEntrySource createSource(final Context context, final GetProperty formSourceConfig,
            final FormDefinition definition) throws AuthenticationException {
        // The parameters are built on each call from the same context, form config and definition
        // passed in.
        return new RequestEntrySource(context, getConfiguration(), definition, formSourceConfig,
                createDefaultParameters(context, formSourceConfig, definition));
    }
}
