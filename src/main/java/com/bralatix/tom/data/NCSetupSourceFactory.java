/*
 * Creates an NCSetupSource from the context, this factory's configuration and the layout.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class NCSetupSourceFactory extends DataSourceFactory
{
    
    public NCSetupSourceFactory(final Configuration sourceConfig)
    {
        super(sourceConfig);
    }
    
    @Override
    public final NCSetupSource createSource(final Context ctx, final GetProperty sourceProps,
            final FormDefinition layout) throws AuthenticationException, LicenseException, MessageException
    {
        // Unlike the entry source factories, sourceProps is not passed on, because NCSetupSource
        // takes only context, configuration and layout.
        return new NCSetupSource(ctx, getConfiguration(), layout);
    }
    
}
