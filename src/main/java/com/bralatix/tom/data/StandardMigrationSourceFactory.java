/*
 * Creates a StandardMigrationSource for each form request, passing this factory's configuration
 * along with the form config and definition.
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

public final class StandardMigrationSourceFactory
    extends DataSourceFactory
{

    public StandardMigrationSourceFactory(Configuration config)
    {
        super(config);
    }

    @Override
    public final StandardMigrationSource createSource(Context context,
        GetProperty formSourceConfig,
        FormDefinition form)
    throws AuthenticationException, LicenseException, MessageException
    {
        // The AuthenticationException raised by the source's admin check reaches the caller
        // through this method's throws clause.
        return new StandardMigrationSource(context, this.getConfiguration(),
            formSourceConfig, form);
    }
}
