/*
 * DataSourceFactory that returns a new StandardNavigationDataSource on each call, built from the
 * context, this factory's configuration and the form definition.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * DataSourceFactory which creates a StandardNavigationDataSource for navigation within planView, dashboard, etc.
 */
public class StandardNavigationDataSourceFactory extends DataSourceFactory {

	/**
	 * @see com.bralatix.sdk.data.DataSourceFactory#createSource(com.bralatix.sdk.Context, com.bralatix.sdk.props.GetProperty,
	 *      com.bralatix.sdk.data.FormDefinition)
	 */
	@Override
	public final DataSource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition) throws AuthenticationException,
	      LicenseException, MessageException {
		// The source's constructor is protected, which this factory can call because it is in the
		// same package.
		return new StandardNavigationDataSource(context, getConfiguration(), definition);
	}

}
