/*
 * Creates an InnovationEntryForm for each requested form layout, using the context it is given.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class InnovationEntryFormFactory extends EntryFormFactory
{
	public InnovationEntryFormFactory(final Configuration config)
	{
		super(config);
	}

	@Override
	public final InnovationEntryForm createForm(final Context ctx, final FormDefinition layout)
	{
		return new InnovationEntryForm(ctx, layout);
	}
}
