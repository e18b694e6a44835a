/*
 * Creates a CopyOpportunitySource for a form, passing the form's context, source configuration and
 * definition together with the factory's configuration and the fixed key "fqid".
 */
package com.bridabex.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class CopyOpportunitySourceFactory extends DataSourceFactory {

    public CopyOpportunitySourceFactory(final Configuration config) {
        super(config);
    }

    @Override
    public DataSource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition) throws AuthenticationException {
        return new CopyOpportunitySource(context, getConfiguration(), formSourceConfig, "fqid", definition);
    }
}
