/*
 * Creates an ImpiCustomerUpdateSetupSource for each form request and passes it this factory's
 * configuration instead of the per-form source configuration.
 */
package com.bralatix.support.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class ImpiCustomerUpdateSetupSourceFactory extends DataSourceFactory
{

	public ImpiCustomerUpdateSetupSourceFactory(Configuration config) {
		super(config);
	}

	
	@Override
	public final DataSource createSource(Context context, GetProperty formSourceConfig, FormDefinition formDefinition)
			throws AuthenticationException, LicenseException, MessageException
	{
		// formSourceConfig is ignored here; the setup source reads its "next" form settings from
		// the form definition's form factory configuration.
		return new ImpiCustomerUpdateSetupSource(context, getConfiguration(), formDefinition);
	}
	
}
