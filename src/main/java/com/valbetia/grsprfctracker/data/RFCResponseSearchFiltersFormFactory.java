/*
 * Pairs the response search filter form with its schema: createForm returns a plain
 * RFCResponseSearchFiltersForm, and getSchemaBuilder supplies the builder that defines its fields.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.props.GetProperty;

public final class RFCResponseSearchFiltersFormFactory extends FormFactory {

	public RFCResponseSearchFiltersFormFactory(final Configuration config) {
		super(config);
	}

	@Override
	public final RFCResponseSearchFiltersForm createForm(final Context context, final FormDefinition layout) {
		return new RFCResponseSearchFiltersForm(context, layout);
	}

	@Override
	public final SchemaBuilder getSchemaBuilder(final Context context, final GetProperty bootstrapFormProperties,
			final User edit) {
		// The edit user is not passed on; the builder gets only the context, this factory and the
		// bootstrap properties.
		return new RFCResponseSearchFiltersFormSchemaBuilder(context, this, bootstrapFormProperties);
	}
}
