/*
 * Creates an RFCResponseSearchFiltersSource on each call, handing it the context, this factory's
 * configuration and the form definition; the form source config is not passed on.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class RFCResponseSearchFiltersSourceFactory extends DataSourceFactory {
	public RFCResponseSearchFiltersSourceFactory(final Configuration config) {
		super(config);
	}

	@Override
	public final RFCResponseSearchFiltersSource createSource(final Context context,
			final GetProperty formSourceConfig, final FormDefinition definition) {
		return new RFCResponseSearchFiltersSource(context, getConfiguration(), definition);
	}
}
