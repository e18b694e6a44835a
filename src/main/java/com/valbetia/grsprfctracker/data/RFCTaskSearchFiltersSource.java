/*
 * Builds the filter string for RFC task searches. It reads the requester and region checkbox
 * groups and the lead, subject and country fields, turns each non-blank value into search filters,
 * and joins them.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class RFCTaskSearchFiltersSource
	extends
		RFCSearchFiltersSource
{
	public RFCTaskSearchFiltersSource(
		Context context,
		Configuration sourceFactoryConfig,
		FormDefinition definition )
	{
		super(
			context,
			sourceFactoryConfig,
			definition );
	}

	@Override
	protected final String getFilter(
		GetProperty formValues )
	{
		List< String > filters = new ArrayList<>();
		addFilterSplitString(
			formValues,
			"rfc_requester",
			filters );
		addFilterSplitString(
			formValues,
			"rfc_region",
			filters );
		addFilter(
			formValues,
			"rfc_grsp_lead",
			filters );
		addFilter(
			formValues,
			"rfc_topic_lead",
			filters );
		addFilter(
			formValues,
			"rfc_subject",
			filters );
		addFilter(
			formValues,
			"rfc_country",
			filters );
		// The filters are joined with spaces; if every value was blank the result is empty, and
		// the URL is then left without a filter.
		return StringUtil.join(
			filters,
			' ' );
	}
}
