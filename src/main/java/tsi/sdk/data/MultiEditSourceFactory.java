package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Factory for creating multi-edit sources.
 */
public class MultiEditSourceFactory extends DataSourceFactory {

    /**
     * Construct a new source factory with some configuration.
     *
     * @param config property set
     */
    public MultiEditSourceFactory(Configuration config) {
        super(config);
    }

    @Override
    public MultiEditSource createSource(Context context,
            GetProperty formSourceConfig, FormDefinition form) throws AuthenticationException {
        // The fqid key is null here, unlike the reclassify and proxy factories.
        return new MultiEditSource(context, getConfiguration(), formSourceConfig, form);
    }

}
