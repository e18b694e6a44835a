/*
 * Creates a ProxyEntrySource per form from the factory's configuration, the per-form source
 * configuration and the form definition.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class ProxyEntrySourceFactory extends DataSourceFactory {

    /**
     * Creates a factory for proxy entry sources.
     *
     * @param config properties
     */
    public ProxyEntrySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public ProxyEntrySource createSource(Context context,
            GetProperty formSourceConfig, FormDefinition form) throws AuthenticationException {
        // "fqid" is handed to the source as its fqidKey.
        return new ProxyEntrySource(context, getConfiguration(), formSourceConfig,
                "fqid", form);
    }

}
