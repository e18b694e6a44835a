/*
 * Supplies the RFC task search-filter fields: one checkbox per requester label and per region
 * label, plus default filter fields for both leads, country and subject. They appear in the schema
 * in that order.
 */
package com.valbetia.grsprfctracker.data;

import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.List;

public class RFCTaskSearchFiltersFormSchemaBuilder
	extends
		RFCSearchFiltersFormSchemaBuilder
{
	public RFCTaskSearchFiltersFormSchemaBuilder(
		Context context,
		FormFactory formFactory,
		GetProperty bootstrapFormProps )
	{
		super(
			context,
			formFactory,
			bootstrapFormProps );
	}

	@Override
	protected final void addFields(
		GetPutProperty configPropsAsStore,
		List< String > schemaElementNames,
		CJournalRequest jrequest )
	{
		addLabelNameCheckboxFields(
			configPropsAsStore,
			schemaElementNames,
			RFCTrackerUtil.getRequesterBucket(),
			jrequest );
		addLabelNameCheckboxFields(
			configPropsAsStore,
			schemaElementNames,
			RFCTrackerUtil.getRegionBucket(),
			jrequest );
		// These names must be existing entry fields that are filter-searchable and accept multiple
		// values, or the schema build throws.
		addDefaultSearchFilterFields(
			jrequest.getContext(),
			configPropsAsStore,
			schemaElementNames,
			"rfc_grsp_lead",
			"rfc_topic_lead",
			"rfc_country",
			"rfc_subject" );
	}
}
