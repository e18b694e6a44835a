/*
 * Builds an RFCEntrySource on each call, passing this factory's configuration and default
 * parameters derived from the same context, source config and form definition.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class RFCEntrySourceFactory extends EntrySourceFactory {
	
	public RFCEntrySourceFactory(final Configuration config) {
		super(config);
	}

	@Override
	public final RFCEntrySource createSource(final Context context, final GetProperty formSourceConfig,
			final FormDefinition definition) throws AuthenticationException {

		// Parameters are created anew for every source rather than shared.
		return new RFCEntrySource(context, getConfiguration(), definition,
				formSourceConfig, createDefaultParameters(context, formSourceConfig, definition));

	}
}
