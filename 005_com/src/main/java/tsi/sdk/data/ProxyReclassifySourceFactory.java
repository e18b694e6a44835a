/*
 * Creates ProxyReclassifySource instances, the writable source that reclassifies labels of entries
 * sharing a proxy, from this factory's configuration and the form's Source properties.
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
 * <code>tsi.sdk.data.ProxyReclassifySource</code>.
 */
public class ProxyReclassifySourceFactory extends DataSourceFactory
{

    /**
     * Constructor for the ProxyReclassifySourceFactory.
     */
    public ProxyReclassifySourceFactory()
    {
    }

    /** {@inheritDoc} */
    @Override
    public DataSource createSource(Context baseContext, GetProperty prop,
            FormDefinition parent) throws AuthenticationException
    {
        // Every source built here gets the literal key "fqid"; nothing in the form's Source
        // section is read to change it.
        return new ProxyReclassifySource(baseContext, this.getConfiguration(),
                prop, "fqid", parent);
    }
}
