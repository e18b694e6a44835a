/*
 * Builds an InnovationEntrySource for each request from the context, this factory's configuration,
 * the layout and the source properties.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public class InnovationEntrySourceFactory extends EntrySourceFactory {

    public InnovationEntrySourceFactory(Configuration sourceConfig)
    {
        super(sourceConfig);
    }
    
    @Override
    public InnovationEntrySource createSource(Context ctx, GetProperty sourceProps, FormDefinition layout)
            throws AuthenticationException
    {

        // Default parameters are computed anew on every call from the same ctx, sourceProps and
        // layout, so each source gets parameters that match its own form.
        return new InnovationEntrySource(ctx, getConfiguration(), layout, sourceProps,
                this.createDefaultParameters(ctx, sourceProps, layout));
    }

}
