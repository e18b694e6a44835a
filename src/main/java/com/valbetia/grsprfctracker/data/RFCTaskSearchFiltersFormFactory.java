/*
 * Factory for the RFC task search-filter form. It creates the plain form and supplies a schema
 * builder that receives the context, this factory and the bootstrap properties. The builder uses
 * the factory's configuration and name.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.props.GetProperty;

public final class RFCTaskSearchFiltersFormFactory
	extends
		FormFactory
{
	public RFCTaskSearchFiltersFormFactory(
		Configuration config )
	{
		super( config );
	}

	@Override
	public final RFCTaskSearchFiltersForm createForm(
		Context context,
		FormDefinition layout )
	{
		return new RFCTaskSearchFiltersForm(
			context,
			layout );
	}

	/**
	 * The `edit` user is not passed on, so the schema does not depend on it.
	 */
	@Override
	public final SchemaBuilder getSchemaBuilder(
		Context context,
		GetProperty bootstrapFormProperties,
		User edit )
	{
		return new RFCTaskSearchFiltersFormSchemaBuilder(
			context,
			this,
			bootstrapFormProperties );
	}
}
