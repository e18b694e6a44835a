/*
 * Creates a MultiReclassifySource with this factory's configuration, using "fqid" as the key for
 * the target entry id.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public class MultiReclassifySourceFactory extends DataSourceFactory {

	@Override
	public DataSource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition) throws AuthenticationException {
		return new MultiReclassifySource(context, getConfiguration(), formSourceConfig, "fqid", definition);
	}

}
