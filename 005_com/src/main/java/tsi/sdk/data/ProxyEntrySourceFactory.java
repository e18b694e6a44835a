/*
 * Creates ProxyEntrySource instances for forms. Each gets the base context, this factory's
 * configuration, the form's Source properties, the form definition and the fixed key "fqid".
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Data Source Factory for
 * <code>tsi.sdk.data.ProxyEntrySource</code>.
 */
public class ProxyEntrySourceFactory extends DataSourceFactory
{

    /**
     * Constructor for the ProxyEntrySourceFactory.
     */
    public ProxyEntrySourceFactory()
    {
    }

    /** {@inheritDoc} */
    @Override
    public DataSource createSource(Context baseContext, GetProperty prop,
            FormDefinition parent) throws AuthenticationException
    {
        // Every source built here gets the literal key "fqid", and the form's Source section
        // cannot change it.
        return new ProxyEntrySource(baseContext, this.getConfiguration(), prop,
                "fqid", parent);
    }
}
