/*
 * Fills the RFCEntryForm hooks for responses to an RFC. The task id comes from the rfc_task form
 * property; if no task resolves, processing stops with a MessageException. When a task is found,
 * its fqid is saved as rfc_response_target and a default submitted category is set, after which
 * the parent copies the title, lead properties and the requester, recipients, country, region and
 * subject labels, but only into fields that have no default value.
 */
package com.valbetia.grsprfctracker.data;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class RFCResponseEntryForm extends RFCEntryForm {
	/**
	 * Form property holding the RFC task id, read as a long.
	 */
	public static final String PROP_NAME_RFC_TASK = "rfc_task";

	public RFCResponseEntryForm(final Context context, final FormDefinition definition) {
		super(context, definition);
	}

	@Override
	protected final void onNoRfcTask(final GetPutProperty values, final Set<String> fieldNamesWithNoDefaultValue) {
		throw new MessageException("No RFC task could be identified for this response.");
	}

	@Override
	protected final void onRfcTask(final GetPutProperty values, final Entry rfcTask, final Set<String> fieldNamesWithNoDefaultValue) {
		
		SimpleProperties.saveLong(values, "rfc_response_target", rfcTask.getTractionId().getFqid());
		
		/**
		 * Set some required fields now
		 */
		setRequiredNewEntryFields(values);
	}

	/**
	 * Set fields required by new responses, unless they already have a value.
	 * 
	 * @param values
	 */
	private final void setRequiredNewEntryFields(final GetPutProperty values) {
		// Only an absent key gets '+:Submitted', whose leading '+' marks an implied create; an
		// existing value is kept.
		if (!values.hasProperty("rfc_submitted_category")) {
			values.putProperty("rfc_submitted_category", "+:Submitted");
		}
	}
	
	@Override
	protected final TractionId getRFCTaskId() {
		// The id may be invalid; the parent checks isValid and treats an invalid id as no task.
		return context.getSdkFactory()
				.createTractionId(SimpleProperties.loadLong(formProperties(), PROP_NAME_RFC_TASK));
	}

	@Override
	protected final Set<String> getCopyEntryPropertyNames(final Set<String> fieldNamesWithNoDefaultValue) {
		final ImmutableSet.Builder<String> builder = ImmutableSet.builder();

		/**
		 * Copy over a potentially-lead setting information, if it exists.
		 */
		if (fieldNamesWithNoDefaultValue.contains(SimplePropertyNameMapper.ns("property", "rfc_grsp_lead"))) {
			// Each lead property is copied only when its namespaced 'property' field has no
			// default value.
			builder.add("rfc_grsp_lead");
		}

		if (fieldNamesWithNoDefaultValue.contains(SimplePropertyNameMapper.ns("property", "rfc_topic_lead"))) {
			builder.add("rfc_topic_lead");
		}
		
		return builder.build();

	}

	/**
	 * The intersection keeps only those of the five label buckets whose field lacks a default;
	 * e.g. if rfc_country and title lack defaults, only rfc_country is returned.
	 */
	@Override
	protected final Collection<String> getCopyLabelNameBucketNames(final Set<String> fieldNamesWithNoDefaultValue) {
		/**
		 * Copy over labels for the fields that have no default value.
		 */

		return Sets.intersection(
				ImmutableSet.of(
						"rfc_requester", 
						"rfc_submission_recipients",
						"rfc_country",
						"rfc_region", 
						"rfc_subject"),
				fieldNamesWithNoDefaultValue);
	}

	@Override
	protected final String getDefaultEntryTitle(final Entry rfcTask) {
		String ret = "Response for RFC " + rfcTask.getTitleText();

		final String ref = rfcTask.getProperties().getProperty("rfc_reference");
		// A blank reference leaves just the title; otherwise title X with reference 42 gives
		// 'Response for RFC X (42)'.
		if (StringUtils.isBlank(ref)) {
			return ret;
		}

		ret += " (" + ref + ")";
		return ret;
	}
}
