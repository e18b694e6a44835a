/*
 * Builds a CAEntryForm for each requested form, passing along the context and form definition it
 * is given.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public final class CAEntryFormFactory extends FormFactory
{
	public CAEntryFormFactory(final Configuration config)
	{
		super(config);
	}

	@Override
	public CAEntryForm createForm(final Context ctx, final FormDefinition form)
	{
		return new CAEntryForm(ctx, form);
	}
}
