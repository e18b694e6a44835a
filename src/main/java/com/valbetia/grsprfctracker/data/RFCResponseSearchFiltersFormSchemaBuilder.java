/*
 * Defines the fields of the response search filter form. Requester and region become checkbox
 * lists built from their label buckets, while the two lead fields, country and subject use the
 * parent's default search filter fields.
 */
package com.valbetia.grsprfctracker.data;

import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.List;

public class RFCResponseSearchFiltersFormSchemaBuilder extends RFCSearchFiltersFormSchemaBuilder {
	public RFCResponseSearchFiltersFormSchemaBuilder(final Context context, final FormFactory formFactory,
			final GetProperty bootstrapFormProps) {
		super(context, formFactory, bootstrapFormProps);
	}

	@Override
	protected final void addFields(final GetPutProperty configPropsAsStore, final List<String> schemaElementNames,
			final CJournalRequest jrequest) {

		// Requester and region use checkboxes, which allow several values;
		// RFCResponseSearchFiltersSource splits exactly these two fields when building its filter.
		addLabelNameCheckboxFields(configPropsAsStore, schemaElementNames, RFCTrackerUtil.getRequesterBucket(),
				jrequest);
		addLabelNameCheckboxFields(configPropsAsStore, schemaElementNames, RFCTrackerUtil.getRegionBucket(), jrequest);

		addDefaultSearchFilterFields(
				jrequest.getContext(),
				configPropsAsStore,
				schemaElementNames,
				"rfc_grsp_lead",
				"rfc_topic_lead",
				"rfc_country",
				"rfc_subject");
	}
}
