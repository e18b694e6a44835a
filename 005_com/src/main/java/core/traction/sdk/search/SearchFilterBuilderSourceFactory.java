package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;

public final class SearchFilterBuilderSourceFactory extends DataSourceFactory
{
	@Override
	public final DataSource createSource(final Context context,
										 final GetProperty2 formSourceConfig, 
										 final FormDefinition definition, 
										 final PropStore properties)
			throws AuthenticationException, LicenseException, MessageException
	{
		// Each form gets a new source built from the factory configuration; formSourceConfig and
		// properties are not used.
		return new SearchFilterBuilderSource( context, getConfiguration(), definition );
	}
}
