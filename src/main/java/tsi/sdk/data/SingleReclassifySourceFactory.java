/*
 * Creates a SingleReclassifySource for each form. The source reads the entry id from the "fqid"
 * form property and the item id from the ITEM_ID_KEY property.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class SingleReclassifySourceFactory
extends DataSourceFactory
{
    
    public static final String ITEM_ID_KEY = "itemid";
    
    public SingleReclassifySourceFactory(Configuration config)
    {
        super(config);
    }

    @Override
    public final SingleReclassifySource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition)
        throws AuthenticationException
    {
        // The target entry is loaded here, so a missing entry, a missing item or a failed
        // permission check surfaces from createSource.
        return SingleReclassifySource.createInstance(context, getConfiguration(), definition, formSourceConfig,
                "fqid", ITEM_ID_KEY);
    }
    
}
