/*
 * Supplies SearchFilterBuilderSource instances. Each one gets this factory's configuration and the
 * form definition, and the formSourceConfig passed in is not used.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class SearchFilterBuilderSourceFactory extends DataSourceFactory {

	public SearchFilterBuilderSourceFactory(Configuration config) {
		super(config);
	}

	@Override
	public final SearchFilterBuilderSource createSource(Context ctx, GetProperty formSourceConfig,
			FormDefinition definition) {
		return new SearchFilterBuilderSource(ctx, getConfiguration(), definition);
	}
}
