/*
 * Turns submitted response search form values into one space-separated filter string. Requester
 * and region values are split into several terms, while topic lead, subject and country add one
 * each, and the parts are joined in that order.
 */
package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class RFCResponseSearchFiltersSource extends RFCSearchFiltersSource {
	public RFCResponseSearchFiltersSource(final Context context, final Configuration sourceFactoryConfig,
			final FormDefinition definition) {
		super(context, sourceFactoryConfig, definition);
	}

	@Override
	protected final String getFilter(final GetProperty formValues) {

		// The order of the calls below fixes the term order in the joined string.
		final List<String> filters = new ArrayList<>();
		/**
		 * Requester and region values may hold several entries, so split them.
		 */
		addFilterSplitString(formValues, "rfc_requester", filters);
		addFilterSplitString(formValues, "rfc_region", filters);

		/**
		 * Single-value filters.
		 */
		addFilter(formValues, "rfc_topic_lead", filters);
		addFilter(formValues, "rfc_subject", filters);
		addFilter(formValues, "rfc_country", filters);

		/**
		 * Build the filter from the parts.
		 */
		return StringUtil.join(filters, ' ');
	}
}
