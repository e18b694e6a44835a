/*
 * Creates a MultiReclassifySource per form, combining the factory's configuration with the
 * per-form source configuration and form definition.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class MultiReclassifySourceFactory extends DataSourceFactory {

    /**
     * Creates a factory for multi-reclassify sources.
     *
     * @param config properties
     */
    public MultiReclassifySourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public MultiReclassifySource createSource(Context context,
            GetProperty formSourceConfig,
            FormDefinition definition) throws AuthenticationException {
        // "fqid" is handed to the source as its fqidKey.
        return new MultiReclassifySource(context, getConfiguration(), formSourceConfig,
                "fqid", definition);
    }

}
