/*
 * Entry form factory whose only job is to create an `RFCTaskEntryForm` for each context and layout
 * passed to `createForm`.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class RFCTaskEntryFormFactory
	extends
		EntryFormFactory
{

	public RFCTaskEntryFormFactory(
		Configuration config )
	{
		super( config );
	}

	@Override
	public final RFCTaskEntryForm createForm(
		Context context,
		FormDefinition layout )
	{
		return new RFCTaskEntryForm( context, layout );
	}

}
