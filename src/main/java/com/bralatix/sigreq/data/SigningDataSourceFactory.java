package com.bralatix.sigreq.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

/**
 * Creates the signing source: the server's standard entry source, with the parameters the "entry"
 * factory gives it, which does the actual post.
 */
public final class SigningDataSourceFactory extends DataSourceFactory {

    public SigningDataSourceFactory(Configuration config) {
        super(config);
    }
    
    @Override
    public final SigningDataSource createSource(Context context,
            GetProperty formSourceConfig, FormDefinition definition)
            throws AuthenticationException {
        return new SigningDataSource(
                context, getConfiguration(), definition, formSourceConfig,
                EntrySourceFactory.createDefaultParameters(context, formSourceConfig, definition));
    }
}
