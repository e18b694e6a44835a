/*
 * Builds TimecardEntrySource instances, passing the factory's configuration and default parameters
 * that createDefaultParameters derives from the context, form source config and definition.
 */
package com.bralatix.labor.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public final class TimecardEntrySourceFactory extends EntrySourceFactory {

	public TimecardEntrySourceFactory(Configuration config) {
		super(config);
	}
	
	public TimecardEntrySource createSource(final Context context, final GetProperty formSourceConfig, final FormDefinition definition)
			throws AuthenticationException {
		// The argument order differs between the two: this method takes formSourceConfig before
		// definition, while the constructor takes definition first.
		return new TimecardEntrySource(context, getConfiguration(), definition, formSourceConfig,
				createDefaultParameters(context, formSourceConfig, definition));
	}
	
}
