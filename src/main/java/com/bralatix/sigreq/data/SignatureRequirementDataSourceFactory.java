/*
 * Factory that creates the signature requirement data source for a form. Each source it creates
 * gets this factory's configuration and the default entry-source parameters built from the
 * context, the form source config and the definition.
 */
package com.bralatix.sigreq.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class SignatureRequirementDataSourceFactory
        extends EntrySourceFactory {

    public SignatureRequirementDataSourceFactory(Configuration config) {
        super(config);
    }
    
    @Override
    public final SignatureRequirementDataSource createSource(Context context,
            GetProperty formSourceConfig, FormDefinition definition)
            throws AuthenticationException {
        
        return new SignatureRequirementDataSource(context, getConfiguration(),
                definition, formSourceConfig, createDefaultParameters(context,
                        formSourceConfig, definition));
    }
}
