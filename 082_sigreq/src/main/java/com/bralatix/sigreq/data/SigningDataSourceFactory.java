/*
 * Factory that builds a SigningDataSource for each form. Each SigningDataSource wraps an entry
 * source that comes from the server's registered "entry" data source factory and receives the same
 * context, form config and definition.
 */
package com.bralatix.sigreq.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySource;

public final class SigningDataSourceFactory extends DataSourceFactory {

    public SigningDataSourceFactory(Configuration config) {
        super(config);
    }
    
    @Override
    public final SigningDataSource createSource(Context context,
            GetProperty formSourceConfig, FormDefinition definition)
            throws AuthenticationException {
        return new SigningDataSource(
                context, getConfiguration(), definition,
                createEntrySource(context, formSourceConfig, definition));
    }
    
    private final EntrySource createEntrySource(Context context,
            GetProperty formSourceConfig, FormDefinition definition)
            throws AuthenticationException {
        // Looks up the factory registered under "entry" and casts its result to EntrySource, so a
        // registration that returns another source type fails here with a ClassCastException.
        return (EntrySource) ServerConfiguration.getInstance()
                .getDataFactory().getDataSourceFactory("entry")
                .createSource(context, formSourceConfig, definition);
    }
}
