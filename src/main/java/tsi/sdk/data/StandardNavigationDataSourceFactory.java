/*
 * Factory that builds a new StandardNavigationDataSource on every createSource call. It hands the
 * source the context, the form definition and this factory's own configuration.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class StandardNavigationDataSourceFactory
extends DataSourceFactory
{
    
    public StandardNavigationDataSourceFactory(Configuration config)
    {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.DataSourceFactory#createSource(com.bralatix.sdk.Context, com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.data.FormDefinition)
     */
    @Override
    public final StandardNavigationDataSource createSource(Context context, GetProperty formSourceConfig,
            FormDefinition definition)
        throws AuthenticationException, LicenseException, MessageException
    {
        // Each form gets its own fresh source instance, so nothing is shared between forms.
        return new StandardNavigationDataSource( context, getConfiguration(), definition );
    }

}
