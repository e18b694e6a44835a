/*
 * Plain search filter form for responses; it only forwards the context and definition to Form.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public class RFCResponseSearchFiltersForm extends Form {
	public RFCResponseSearchFiltersForm(final Context context, final FormDefinition definition) {
		super(context, definition);
	}
}
