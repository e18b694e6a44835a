/*
 * Supplies a new QuickFileNameSearchSource for each request, built from the caller's context and
 * form definition and this factory's configuration.
 */
package com.bralatix.extsearch.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class QuickFileNameSearchSourceFactory extends DataSourceFactory {

    public QuickFileNameSearchSourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public final QuickFileNameSearchSource createSource(
            Context ctx,
            GetProperty sourceData,
            FormDefinition definition)
            throws AuthenticationException, LicenseException, MessageException
    {
        // The source is given getConfiguration() rather than anything from sourceData.
        return new QuickFileNameSearchSource(ctx, getConfiguration(), definition);
    }
}
