/*
 * Creates single-field search data sources; each one receives the context, this factory's
 * configuration and the form definition.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * DataSourceFactory for single field value data sources
 * 
 **/
public final class ExtSearchSingleFieldValueDataSourceFactory
    extends DataSourceFactory
{
    public ExtSearchSingleFieldValueDataSourceFactory(final Configuration config)
    {
        super(config);
    }

    @Override
    public final DataSource createSource(final Context ctx,
                                         final GetProperty $formSrcCfg,
                                         final FormDefinition defn)
        throws AuthenticationException, LicenseException, MessageException
    {
        // The per-form source configuration is ignored, so every source shares the factory-level
        // configuration.
        return new ExtSearchSingleFieldValueDataSource(ctx, getConfiguration(), defn);
    }
}
