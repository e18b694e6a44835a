/*
 * Entry form for RFC tasks that fills in the extension points of `RFCEntryForm`. Properties and
 * label buckets are copied only for fields that have no default value. Every new entry gets a
 * start date and a requested category. A related task is recorded by its fqid. The task id comes
 * from the `rfc_task` form property, and -1 is used when it is absent.
 */
package com.valbetia.grsprfctracker.data;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;

import java.util.Collection;
import java.util.Set;

public final class RFCTaskEntryForm
	extends
		RFCEntryForm
{
	/**
	 * The set holds namespaced field names, but bare property names are returned. E.g. a set
	 * containing the `property`-namespaced `rfc_grsp_lead` yields {"rfc_grsp_lead"}.
	 */
	@Override
	protected final Set< String > getCopyEntryPropertyNames(
		Set< String > fieldNamesWithNoDefaultValue )
	{
		ImmutableSet.Builder< String > builder = ImmutableSet.builder();
		if ( fieldNamesWithNoDefaultValue.contains(
			SimplePropertyNameMapper.ns(
				"property",
				"rfc_grsp_lead" ) ) ) {
			builder.add( "rfc_grsp_lead" );
		}
		if ( fieldNamesWithNoDefaultValue.contains(
			SimplePropertyNameMapper.ns(
				"property",
				"rfc_topic_lead" ) ) ) {
			builder.add( "rfc_topic_lead" );
		}
		return builder.build();
	}

	@Override
	protected final Collection< String > getCopyLabelNameBucketNames(
		Set< String > fieldNamesWithNoDefaultValue )
	{
		// Bucket names are compared without a namespace; e.g. {"rfc_region", "title"} gives
		// {"rfc_region"}.
		return Sets.intersection(
			ImmutableSet.of(
				"rfc_country",
				"rfc_region",
				"rfc_subject" ),
			fieldNamesWithNoDefaultValue );
	}

	@Override
	protected final String getDefaultEntryTitle(
		Entry rfcTask )
	{
		return rfcTask.getTitle();
	}

	public RFCTaskEntryForm(
		Context context,
		FormDefinition definition )
	{
		super(
			context,
			definition );
	}

	@Override
	protected final void onNoRfcTask(
		GetPutProperty values,
		Set< String > fieldNamesWithNoDefaultValue )
	{
		setRequiredNewEntryFields( values );
	}

	@Override
	protected final void onRfcTask(
		GetPutProperty values,
		Entry rfcTask,
		Set< String > fieldNamesWithNoDefaultValue )
	{
		setRequiredNewEntryFields( values );
		// Records the related task by its fully qualified id.
		SimpleProperties.saveLong(
			values,
			"rfc_task_related",
			rfcTask.getTractionId().getFqid() );
	}

	@Override
	protected final TractionId getRFCTaskId()
	{
		// A missing `rfc_task` property yields an id built from -1.
		return context.getSdkFactory().createTractionId(
			SimpleProperties.loadLong(
				formProperties(),
				"rfc_task",
				-1L ) );
	}

	/**
	 * The start date is set to today's day in GMT only when absent. The requested category is
	 * always overwritten with "+:Requested".
	 */
	private final void setRequiredNewEntryFields(
		GetPutProperty values )
	{
		if ( !values.hasProperty( "property_start" ) ) {
			SimpleProperties.saveDate(
				values,
				"property_start",
				DateFormats.getGregorianCalendarForDay(
					DateUtil.GMT,
					context.getTodaysDate() ).getTime() );
		}
		values.putProperty(
			"rfc_requested_category",
			"+:Requested" );
	}
}
