/*
 * Fills a timecard form with data copied from a linked worker entry when the form's values are
 * loaded. After the base source has produced its values, onAfterGetValues reads the worker's FQID
 * from the form properties. If the FQID is non-negative, applyWorkerToTimecard loads that worker
 * entry from the journal. It copies the worker's basic pay, travel total and overtime pay unit
 * into the form store under timecard field names, then tags the worker and work type fields
 * through label name buckets. An invalid id or a failed load ends the copying without logging,
 * while a missing work type bucket is logged as a warning.
 */
package com.bralatix.labor.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.EntrySource;
import tsi.sdk.data.entry.DefaultParameters;

public final class TimecardEntrySource extends EntrySource {
	
	/**
	 * Holds the same string as FIELD_NAME_WORKER, but here it is used as a form property key
	 * rather than as a field name.
	 */
	private static final String FORM_PROP_NAME_WORKER_FQID = "labor_timecard_worker";
	/**
	 * Each WORKER_ENTRY_PROP_NAME_* value is read from the worker entry and written under its
	 * matching TIMECARD_FIELD_NAME_* key; the travel total is written to the train travel field.
	 */
	private static final String WORKER_ENTRY_PROP_NAME_BASIC_PAY = "labor_worker_basic_pay";
	private static final String WORKER_ENTRY_PROP_NAME_TRAVEL = "labor_worker_basic_travel_total";
	private static final String TIMECARD_FIELD_NAME_WORKER_BASIC_PAY = "property_labor_timecard_basic_pay";
	private static final String WORKER_ENTRY_PROP_NAME_OVERTIME_PAY_UNIT = "labor_worker_overtime_pay_unit";
	private static final String TIMECARD_FIELD_NAME_WORKER_OVERTIME_PAY_UNIT = "property_labor_timecard_overtime_pay_unit";
	private static final String TIMECARD_FIELD_NAME_WORKER_TRAVEL = "property_labor_timecard_travel_train_worker";
	private static final String FIELD_NAME_WORKER = "labor_timecard_worker";
	private static final String FIELD_NAME_WORK_TYPE = "labor_work_type";
	/**
	 * Names the global bucket fetched from the server data factory, which is used to find the
	 * worker's work type label; the form field bucket for FIELD_NAME_WORK_TYPE comes from the form
	 * definition instead.
	 */
	private static final String LABELNAME_BUCKET_WORK_TYPE = "labor_work_type";
	
	public TimecardEntrySource(final Context context, final Configuration configuration, final FormDefinition definition,
			final GetProperty formSourceConfig, final DefaultParameters defaultParameters) {
		super(context, configuration, definition, formSourceConfig, defaultParameters);
	}
	
	/**
	 * The base implementation runs first, and the worker values are put into formStore only after
	 * it has finished.
	 */
	@Override
	protected final void onAfterGetValues(final GetProperty baseValues, final GetPutProperty formStore) {
		super.onAfterGetValues(baseValues, formStore);
		
		// This prop behaves a little differently: it is an absolute FQID,
		// used to specify the worker being associated with the time card
		final long workerEntryFqid = formProperties().getLongProperty(FORM_PROP_NAME_WORKER_FQID, -1L);
		// -1 is the default when the property is absent, so any negative value means no worker is
		// linked and the form keeps what the base produced. Zero passes this check and is then
		// subject to the id validity test.
		if (workerEntryFqid >= 0L) {
			applyWorkerToTimecard(formStore, workerEntryFqid);
		}
	}
	
	/**
	 * Works in three stages, all driven by the worker entry loaded here: the scalar pay
	 * properties, then the worker name tag, then the work type tag. If the id is invalid or the
	 * load fails, all three stages are skipped.
	 */
	private final void applyWorkerToTimecard(final GetPutProperty formStore, final long workerEntryFqid) {
		final TractionId workerId = ctx.getSdkFactory().createTractionId(workerEntryFqid);
		// An FQID that doesn't form a valid Traction ID is ignored, and nothing is logged.
		if (!workerId.isValid()) {
			return;
		}
		final Entry workerEntry;
		// Authentication or journal errors leave the form without any worker data and are not
		// logged.
		try {
			workerEntry = ctx.getJournal().getEntry(workerId, ctx.createCleanJournalRequest());
		} catch (AuthenticationException | JournalException e) {
			return;
		}
		final GetProperty workerEntryProps = workerEntry.getProperties();
		
		final String basicPay = workerEntryProps.getProperty(WORKER_ENTRY_PROP_NAME_BASIC_PAY);
		// Only values the worker actually has are copied, so an unset worker property never
		// overwrites or clears a value already in the form store.
		if (basicPay != null) {
			formStore.putProperty(TIMECARD_FIELD_NAME_WORKER_BASIC_PAY, basicPay);
		}
		
		final String travelCost = workerEntryProps.getProperty(WORKER_ENTRY_PROP_NAME_TRAVEL);
		if (travelCost != null) {
			formStore.putProperty(TIMECARD_FIELD_NAME_WORKER_TRAVEL, travelCost);
		}
		
		final String overtimePayUnit = workerEntryProps.getProperty(WORKER_ENTRY_PROP_NAME_OVERTIME_PAY_UNIT);
		if (overtimePayUnit != null) {
			formStore.putProperty(TIMECARD_FIELD_NAME_WORKER_OVERTIME_PAY_UNIT, overtimePayUnit);
		}
		
		// Tag the time card with the worker name
		definition.getLabelNameBucketForField(FIELD_NAME_WORKER).saveToFormField(ctx, ImmutableSet.of(workerEntry.getLabelName()),
				formStore.getNamespace(FIELD_NAME_WORKER));
		
		// Find the work type bucket
		final LabelNameBucket workTypeBucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(LABELNAME_BUCKET_WORK_TYPE);
		// If this bucket is missing, the pay values and worker tag have already been written, so
		// the form keeps them and only the work type is skipped.
		if (workTypeBucket == null) {
			Debug.logWarning(Debug.forms, new ConfigurationException("Can't find the " + LABELNAME_BUCKET_WORK_TYPE + " label name bucket."),
					"The work type can't be copied from the worker " + workerEntry + " to this time card form");
			return;
		}
		
		// If there is a tag designating the worker's work type, then
		// select that tag for the time card's work type as well
		workerEntry.getTitleItem().getLabels().getMatching(workTypeBucket).stream().findAny().ifPresent(workTypeLabel -> {
			definition.getLabelNameBucketForField(FIELD_NAME_WORK_TYPE).saveToFormField(ctx,
					ImmutableSet.of(workTypeLabel.getLabelName()), formStore.getNamespace(FIELD_NAME_WORK_TYPE));
		});
	}
	
}
