/*
 * Builds a ProcessEntrySource for each request from the context, this factory's configuration, the
 * form definition and the source properties. Default parameters are computed from those same
 * inputs, as in the innovation entry source factory.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class ProcessEntrySourceFactory extends EntrySourceFactory
{

    public ProcessEntrySourceFactory(final Configuration sourceConfig)
    {
        super(sourceConfig);
    }

    @Override
    public final ProcessEntrySource createSource(final Context ctx, final GetProperty sourceProps,
            final FormDefinition formDefinition)
            throws AuthenticationException
    {
        return new ProcessEntrySource(ctx, getConfiguration(), formDefinition, sourceProps,
                createDefaultParameters(ctx, sourceProps, formDefinition));
    }

}
