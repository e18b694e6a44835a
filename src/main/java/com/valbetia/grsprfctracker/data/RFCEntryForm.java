package com.valbetia.grsprfctracker.data;

import com.google.common.collect.ImmutableList;
import com.valbetia.grsprfctracker.CountrySet;
import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.EntryForm;

/**
 * Base form for entries tied to an RFC task: on creation it copies title, properties and labels
 * from the task into form fields that have no default.
 */
public abstract class RFCEntryForm extends EntryForm {
	
	/**
	 * @param entry -
	 *                  entry
	 * @return buckets to labels mapping
	 */
	protected static final Map<LabelNameBucket, ? extends Collection<Label>> getGroupedLabels(final Entry entry) {
		return entry.getLabelGrouper().separateLabels(entry.getTitleItem().getLabels()::getAll);
	}

	/**
	 * @param collection -
	 *                       collection
	 * @return first label in collection
	 */
	protected static final Label getFirstLabel(final Collection<Label> collection) {
		// Null and empty collections both give null, so callers need only one check.
		if (CollectionsUtil.isNullOrEmpty(collection)) {
			return null;
		}
	
		return collection.iterator().next();
	}
	
	public RFCEntryForm(final Context context, final FormDefinition definition) {
		super(context, definition);
	}
	
	@Override
	public final void onBeforeCreateSources(final GetPutProperty values) {
		super.onBeforeCreateSources(values);
		
		/**
		 * We check this now to avoid doing the final constraint processing for edits
		 */
		if (hasValidEditTarget()) {
			return;
		}
		
		final Set<String> fieldNamesWithNoDefaultValue = getFieldNamesWithNoDefaultValue(values);
		
		final Entry rfcTask = getRFCTask();
		// Subclasses may throw here to stop the form, as the response form does.
		if (rfcTask == null) {
			onNoRfcTask(values, fieldNamesWithNoDefaultValue);
		}
		else {
			// onRfcTask runs before the defaults are copied, so values it puts take effect first
			// and are not overwritten by the label copy, which skips fields that already hold a
			// value.
			onRfcTask(values, rfcTask, fieldNamesWithNoDefaultValue);
			setDefaultsFromRFCTask(values, rfcTask, fieldNamesWithNoDefaultValue);
		}
	}

	/**
	 * Called when no RFC task is identified. Impls may throw exception to halt form processing.
	 * 
	 * @param values.
	 * 
	 * @param fieldNamesWithNoDefaultValue - fields that impls may set non-default values in.
	 */
	protected abstract void onNoRfcTask(final GetPutProperty values, final Set<String> fieldNamesWithNoDefaultValue);
	
	/**
	 * Called when RFC task has been identified. Impls may throw exception to halt form processing.
	 * 
	 * @param values.
	 * @param rfcTask - not null
	 * 
	 * @param fieldNamesWithNoDefaultValue - fields that impls may set non-default values in.
	 */
	protected abstract void onRfcTask(final GetPutProperty values, final Entry rfcTask, final Set<String> fieldNamesWithNoDefaultValue);

	/**
	 * @return TractionId for the RFC task, which may be invalid. Not null.
	 */
	protected abstract TractionId getRFCTaskId();

	/**
	 * @param rfcTask - not null
	 * @return default entry title.
	 */
	protected abstract String getDefaultEntryTitle(final Entry rfcTask);

	/**
	 * @param fieldNamesWithNoDefaultValue - set of field names without default values, not null.
	 * 
	 * @return set of entry property names. Not null.
	 */
	protected abstract Set<String> getCopyEntryPropertyNames(final Set<String> fieldNamesWithNoDefaultValue);

	/**
	 * @param fieldNamesWithNoDefaultValue - set of field names without default values, not null.
	 * 
	 * @return set of {@link LabelNameBucket} names (which are also field names for the labels). Not null.
	 */
	protected abstract Collection<String> getCopyLabelNameBucketNames(final Set<String> fieldNamesWithNoDefaultValue);

	/**
	 * Get RFC task, if it exists. Returns null if no resolvable RfcTaskTarget value exists.
	 * 
	 * @return task if exists
	 */
	private final Entry getRFCTask() {
		final TractionId rfcTaskId = getRFCTaskId();
		// An invalid id means no task was chosen; no journal lookup is made.
		if (!rfcTaskId.isValid()) {
			return null;
		}

		try {
			// TODO -
			// This may blow up if the caller doesn't have permission to see the source
			// RFC.
			return RFCTrackerUtil.getRootRelatedTask(context.getJournal().getEntry(rfcTaskId, getDetailsJournalRequest()));
		}
		catch (final Exception e) {
			/**
			 * A task that can't be loaded is logged and treated as missing.
			 */
			Debug.logWarning(Debug.forms, e, "Failed to load or identify RFC task target for the response.");
			return null;
		}
	}

	/**
	 * @return true if the form has a non-null, valid edit target
	 */
	private final boolean hasValidEditTarget() {
		return checkValidEditTargetDefaultQ();
	}
	
	/**
	 * Copy various data from the RFC task to the the form values
	 * 
	 * @param values -
	 *                   put
	 * @param rfcTask -
	 *                   task
	 * @param fieldNamesWithNoDefaultValue -
	 *                   field names
	 */
	private final void setDefaultsFromRFCTask(final GetPutProperty values,
			final Entry rfcTask, final Set<String> fieldNamesWithNoDefaultValue) {

		final GetProperty rfcTaskProps = rfcTask.getProperties();

		// Title is only defaulted when the form supplies no default of its own.
		if (fieldNamesWithNoDefaultValue.contains("title")) {
			values.putProperty("title", getDefaultEntryTitle(rfcTask));
		}
		
		final GetPutProperty entryPropValues = values.getNamespace("property");
		for (final String propName : getCopyEntryPropertyNames(fieldNamesWithNoDefaultValue)) {
			final String propValue = rfcTaskProps.getProperty(propName);
			// Missing task properties are skipped, so an absent property never overwrites the form
			// field with null.
			if (propValue == null) {
				continue;
			}

			entryPropValues.putProperty(propName, propValue);
		}

		final Map<LabelNameBucket, ? extends Collection<Label>> grouped = getGroupedLabels(rfcTask);

		for (final String bucketAndFieldName : getCopyLabelNameBucketNames(fieldNamesWithNoDefaultValue)) {
			setDefaultLabelFromBucket(values, grouped, bucketAndFieldName);
		}
	
	}

	private final void setDefaultLabelFromBucket(final GetPutProperty values, final Map<LabelNameBucket, ? extends Collection<Label>> grouped,
			final String bucketAndFieldName) {

		// A value already in the form wins over anything copied from the task.
		if (values.hasProperty(bucketAndFieldName)) {
			return;
		}
		
		/**
		 * Get the bucket
		 */
		final LabelNameBucket bucket = getDataFactory().getLabelNameBucket(bucketAndFieldName);
		// Unknown bucket names are ignored instead of failing the form.
		if (bucket == null) {
			return;
		}

		/**
		 * Get the labels from the RFC task in this bucket.
		 */
		final Collection<Label> forBucket = grouped.get(bucket);
		/**
		 * Set default values per bucket
		 */
		final String bucketName = bucket.getName();
		final GetPutProperty bucketValues = values.getNamespace(bucketAndFieldName);
		final Collection<LabelName> labels;
		// Country and region store one rapid-selector value directly; subject and recipients keep
		// every label; any other bucket keeps only the first label.
		switch (bucketName) {
		
			case "rfc_country":
				/**
				 * Country is forcibly reset and doesn't shouldn't hold the multivalue delimiter,
				 * so handle it specially here.
				 */
				final Label countryLabel = getFirstLabel(forBucket);
				if (countryLabel != null) {
					final LabelName countryLabelName = countryLabel.getLabelName();
					bucketValues.putProperty(null, countryLabelName.getRapidSelectorFormat(countryLabelName.getProject()));
				} else {
					// Country is always written, as empty when the task has none, so the field is
					// reset rather than left unset.
					bucketValues.putProperty(null, "");
				}
				
				return;

			case "rfc_region":
				/**
				 * Region is forcibly reset and doesn't shouldn't hold the multivalue delimiter,
				 * so handle it specially here.
				 */
				final Label regionLabel = getFirstLabel(forBucket);
				if (regionLabel != null) {
					final LabelName regionLabelName = regionLabel.getLabelName();
					bucketValues.putProperty(null, regionLabelName.getRapidSelectorFormat(regionLabelName.getProject()));
				}
				else {
					
					/**
					 * Default the Region label name.
					 */
					final String regionLabelNameString = getDefaultRegionValue(grouped);
					bucketValues.putProperty(null, regionLabelNameString);
				}

				return;
			case "rfc_subject":
			case "rfc_submission_recipients":
				// A task with no labels in these buckets gives an empty label list.
				labels = forBucket == null ? ImmutableList.of() : forBucket.stream().map(Label::getLabelName).collect(Collectors.toList());
				break;
			default:
				final Label label = getFirstLabel(forBucket);
				labels = label == null ? ImmutableList.of() : ImmutableList.of(label.getLabelName());

				break;
		}

		bucket.saveToFormField(context, labels, bucketValues);

	}
		
	/**
	 * Returns "" when there is no country bucket, no country label or no region mapped to the
	 * country; otherwise a region topic label name.
	 */
	private final String getDefaultRegionValue(final Map<LabelNameBucket, ? extends Collection<Label>> grouped) {
		/**
		 * Derive the default region from the country label of the RFC entry
		 */
		final String defaultRegionValue;

		final LabelNameBucket countryBucket = getDataFactory().getLabelNameBucket("rfc_country");
		if (countryBucket == null) {
			defaultRegionValue = "";
		} else {
			final Label countryLabel = getFirstLabel(grouped.get(countryBucket));
			if (countryLabel == null) {
				defaultRegionValue = "";
			} else {
				final LabelName countryLabelName = countryLabel
						.getLabelName();
				final String countryName = RFCEntrySource
						.getCountryName(countryLabelName.getRapidSelectorFormat(countryLabelName.getProject()));
				final String regionName = CountrySet.getInstance().getRegion(countryName);
				if (StringUtils.isBlank(regionName)) {
					defaultRegionValue = "";
				}
				else {
					defaultRegionValue = RFCEntrySource.getRegionLabelName(regionName);
				}
			}
		}
		
		return defaultRegionValue;
	}
}
