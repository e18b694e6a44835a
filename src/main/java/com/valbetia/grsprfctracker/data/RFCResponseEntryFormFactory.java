/*
 * Creates an RFCResponseEntryForm for each context and layout, so response forms get the RFC task
 * lookup and default copying.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class RFCResponseEntryFormFactory extends EntryFormFactory {

	public RFCResponseEntryFormFactory(final Configuration config) {
		super(config);
	}

	@Override
	public final RFCResponseEntryForm createForm(final Context context, final FormDefinition layout) {
		return new RFCResponseEntryForm(context, layout);
	}
}
