/*
 * Form for RFC task search filters that adds nothing to `Form`; its schema and processing come
 * from its factory and data source.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public final class RFCTaskSearchFiltersForm
	extends
		Form
{
	public RFCTaskSearchFiltersForm(
		Context context,
		FormDefinition definition )
	{
		super(
			context,
			definition );
	}
}
