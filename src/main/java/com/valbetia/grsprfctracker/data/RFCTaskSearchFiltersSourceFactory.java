/*
 * Data source factory that creates an `RFCTaskSearchFiltersSource` for each form definition.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class RFCTaskSearchFiltersSourceFactory
	extends
		DataSourceFactory
{
	public RFCTaskSearchFiltersSourceFactory(
		Configuration config )
	{
		super( config );
	}

	@Override
	public final RFCTaskSearchFiltersSource createSource(
		Context context,
		GetProperty formSourceConfig,
		FormDefinition definition )
	{
		// The per-form `formSourceConfig` is ignored; the source gets this factory's own
		// configuration.
		return new RFCTaskSearchFiltersSource(
			context,
			getConfiguration(),
			definition );
	}

}
