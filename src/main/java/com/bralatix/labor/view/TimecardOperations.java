/*
 * Carries out a requested timecard operation and writes its Result as a JSON body. generate calls
 * doOperation. That method matches the operation name, calls checkPostX on the request and
 * checkBrowserIdQ on the context, then dispatches to one of three handlers. Each handler turns the
 * timecardFqid parameter into the original entry's id, loads the entry, confirms that its class is
 * labor_timecard, builds and submits SDK edits, and returns a SuccessResult or FailureResult.
 * Expected failures are logged and returned as a FailureResult rather than thrown, and
 * toResponseMap turns the result into the ordered response map.
 */
package com.bralatix.labor.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewRecord;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

// An AJAX-accessible utility view that provides a few labor-specific
// operations for timecard entries. It requires a parameter specifying
// the operation to perform ("operationType"), as well as another parameter
// providing the relevant timecard entry's Traction ID ("timecardFqid").
//
// All interactions are through POST requests.
//
// Standard responses are sent back as JSON, with a boolean-typed
// "success" value (true if the requested updates were applied without
// error, or false if not), a string-typed "message" value, suitable
// for display to the user, and a "data" value for operations that
// provide data ancillary to the main status message (e.g., the
// Traction ID of a newly-created copy of the original timecard entry).
//
// Example JSON responses:
//
// * Successful with data (copying a timecard entry):
// {
// "success": true,
// "message": "Successfully created tsi:10-234 as copy of tsi:10-123.",
// "data": {
// "targetTimecard": {
// "fqid": 529584139808,
// "tractionId": "tsi:10-123"
// },
// "copy": {
// "fqid": 529584139856,
// "tractionId": "tsi:10-234"
// }
// }
// }
//
// * Successful (deleting a timecard entry):
// {
// "success": true,
// "message": "Successfully deleted timecard entry tsi:10-123.",
// "data": {
// "targetTimecard": {
// "fqid": 529584139808,
// "tractionId": "tsi:10-123"
// }
// }
// }
//
// * Other issue prevented operation (illegal value of the "operationType"
// parameter):
// {
// "success": false,
// "message": "Unknown operationType parameter 'removeEmployee'.",
// "data": {}
// }
public final class TimecardOperations extends TractionView {

	public TimecardOperations(ViewAssembly assembly) {
		super(assembly);
	}
	
	private static final String PARAM_NAME_OPERATION_TYPE = "operationType";
	
	private static final String PARAM_NAME_TIMECARD_FQID = "timecardFqid";
	
	private static final String ENTRY_CLASS_NAME_TIMECARD = "labor_timecard";
	private static final String LABELNAME_BUCKET_WORKER_NAME = "labor_timecard_worker";
	
	/**
	 * Properties that REMOVE_WORKER deletes from the timecard after removing its worker tags;
	 * names that are absent from the entry are skipped.
	 */
	private static final List<String> REMOVE_WORKER_FROM_TIMECARD_ENTRY_PROPERTIES =
			ImmutableList.of("labor_timecard_basic_pay", "labor_timecard_perquisite", "labor_timecard_wage_total", "labor_timecard_income_tax",
					"labor_timecard_travel_train_worker", "labor_timecard_travel_bus_worker", "labor_timecard_travel_etc_worker",
					"labor_timecard_travel_total_worker", "labor_timecard_pay_total");
	
	/**
	 * getSupportedOperationType matches the operationType parameter against these constants, and
	 * the matched constant's name() is stored as the result's operation type.
	 */
	private enum SupportedOperationType {
		REMOVE_WORKER, COPY, DELETE
	}
	
	/**
	 * Every result carries an operation type, but toResponseMap does not emit it, so it never
	 * appears in the JSON.
	 */
	private interface Result {
		
		public String getOperationType();
		
		public boolean wasSuccessful();
		
		public String getMessage();
		
		public Map<String, ?> getData();
		
		/**
		 * LinkedHashMap keeps the keys in success, message, data order in the printed JSON.
		 */
		public default Map<String, Object> toResponseMap() {
			final Map<String, Object> root = new LinkedHashMap<>();
			root.put("success", wasSuccessful());
			root.put("message", getMessage());
			root.put("data", getData());
			return root;
		}
		
	}
	
	/**
	 * Holds the values shared by both result kinds; each subclass only fixes what wasSuccessful
	 * returns.
	 */
	private static abstract class AbstractResult implements Result {
		
		protected final String operationType;
		protected final String message;
		/**
		 * Immutable, so the data can't change after the result is built; createSuccessResult
		 * copies the caller's map into one.
		 */
		protected final ImmutableMap<String, ?> data;
		
		AbstractResult(final String operationType, final String message, final ImmutableMap<String, ?> data) {
			this.operationType = operationType;
			this.message = message;
			this.data = data;
		}
		
		@Override
		public final String getOperationType() {
			return operationType;
		}
		
		@Override
		public final String getMessage() {
			return message;
		}
		
		@Override
		public final Map<String, ?> getData() {
			return data;
		}
		
	}
	
	private static final class FailureResult extends AbstractResult {
		
		FailureResult(final String operationType, final String message, final ImmutableMap<String, ?> data) {
			super(operationType, message, data);
		}
		
		@Override
		public final boolean wasSuccessful() {
			return false;
		}
		
	}
	
	private static final class SuccessResult extends AbstractResult {
		
		SuccessResult(final String operationType, final String message, final ImmutableMap<String, ?> data) {
			super(operationType, message, data);
		}
		
		@Override
		public final boolean wasSuccessful() {
			return true;
		}
		
	}
	
	/**
	 * Takes the raw name as a string because it is used before the name is matched to a constant:
	 * it gets an empty string when the name is blank, or the unmatched text when it is unknown.
	 */
	private static final Result createResultForInvalidRequest(final String operationType, final String message) {
		return new FailureResult(operationType, message, ImmutableMap.of());
	}
	
	private static final Result createResultForMissingRequestParameter(final SupportedOperationType type, final String parameterName) {
		return new FailureResult(type.name(), "The required parameter " + parameterName + " was missing.", ImmutableMap.of());
	}
	
	/**
	 * The response message is the exception's own message; for the MessageException and
	 * ConfigurationException built in this class, that is the text passed to their constructors.
	 */
	private static final Result createFailureResult(final SupportedOperationType type, final Exception e) {
		return new FailureResult(type.name(), e.getMessage(), ImmutableMap.of());
	}
	
	/**
	 * Appends the exception's message in parentheses, e.g. "Couldn't load timecard entry X.
	 * (reason)".
	 */
	private static final Result createFailureResult(final SupportedOperationType type, final Exception e, final String message) {
		return new FailureResult(type.name(), message + " (" + e.getMessage() + ")", ImmutableMap.of());
	}
	
	private static final Result createSuccessResult(final SupportedOperationType type, final String message, final Map<String, ?> data) {
		return new SuccessResult(type.name(), message, ImmutableMap.copyOf(data));
	}
	
	/**
	 * Produces the fqid/tractionId pair used for every id in the response data, as in the examples
	 * above.
	 */
	private static final Map<String, Object> getTractionIdMap(final TractionId id) {
		return ImmutableMap.of("fqid", id.getFqid(), "tractionId", id.getName());
	}
	
	private static final void logNewEntry(final NewRecord record) {
		Debug.logInfo("Successfully submitted " + record + " received via com.bralatix.labor.view.TimecardOperations.");
	}
	
	@Override
	public final int getVolumeIndex() {
		return 0;
	}
	
	/**
	 * The operation runs before the writer is obtained, so an exception that doOperation does not
	 * turn into a Result propagates out before any output is written.
	 */
	@Override
	public final void generate() throws IOException {
		final Result result = doOperation();
		
		final PrintWriter out = context.getWriter();
		context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
		final Map<String, ?> responseMap = result.toResponseMap();
		JSONUtil.printObject(out, responseMap);
		out.flush();
		out.close();
	}
	
	/**
	 * Validation comes first, so a missing or unknown operation name is answered as JSON before
	 * the request and browser-id checks run.
	 */
	private final Result doOperation() {
		final String opTypeName = context.getOriginalUrl().getParameter(PARAM_NAME_OPERATION_TYPE);
		if (StringUtils.isBlank(opTypeName)) {
			return createResultForInvalidRequest("", "Missing " + PARAM_NAME_OPERATION_TYPE + " parameter.");
		}
		
		final SupportedOperationType opType = getSupportedOperationType(opTypeName);
		if (opType == null) {
			return createResultForInvalidRequest(opTypeName, "Unknown " + PARAM_NAME_OPERATION_TYPE + " parameter '" + opTypeName + "'.");
		}
		
		context.getRequest().checkPostX();
		context.checkBrowserIdQ();
		
		switch (opType) {
			case REMOVE_WORKER:
				return removeWorkerFromTimecard();
			case COPY:
				return copyTimecard();
			case DELETE:
				return deleteTimecard();
			default:
				// Unreachable: every supported operation type has a case above
				throw new IllegalStateException();
		}
	}
	
	/**
	 * Removes all worker-bucket labels from the timecard's title item in a reclassify and, only if
	 * there was any, deletes the listed properties in a separate edit. The reclassify is submitted
	 * first, so a failed property edit leaves the tags already removed.
	 */
	private final Result removeWorkerFromTimecard() {
		TractionId timecardId = getTractionIdFromUrlFqid(PARAM_NAME_TIMECARD_FQID);
		if (timecardId == null) {
			return createResultForMissingRequestParameter(SupportedOperationType.REMOVE_WORKER, PARAM_NAME_TIMECARD_FQID);
		}
		// The operation targets the id returned by getOriginal rather than the id taken from the
		// URL.
		timecardId = timecardId.getOriginal();
		
		final Entry timecardEntry;
		final NewEdit timecardEdit;
		try {
			timecardEntry = context.getJournal().getEntry(timecardId, context.createCleanJournalRequest());
			// The edit is created inside the same try as the load, so both share one failure path;
			// it is used later for the class check and for removing properties.
			timecardEdit = context.getSdkFactory().createNewEntryEdit(timecardId);
		} catch (final Exception e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load " + timecardId + " for editing.");
			return createFailureResult(SupportedOperationType.REMOVE_WORKER, e, "Couldn't load timecard entry " + timecardId + ".");
		}
		
		// Here the class is read from the edit, whereas COPY and DELETE read it from the loaded
		// entry.
		if (!ENTRY_CLASS_NAME_TIMECARD.equals(timecardEdit.getEntryClass().getName())) {
			final Exception e = new MessageException(timecardEdit + " is not a timecard entry.");
			Debug.logInfo(Debug.sdk, e, "Can't apply this operation");
			return createFailureResult(SupportedOperationType.REMOVE_WORKER, e);
		}
		
		// If this bucket is missing, the method returns before anything has been changed.
		final LabelNameBucket workerBucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(LABELNAME_BUCKET_WORKER_NAME);
		if (workerBucket == null) {
			final Exception e = new ConfigurationException("Failed to find " + LABELNAME_BUCKET_WORKER_NAME + " label name bucket.");
			Debug.logWarning(Debug.sdk, e, "");
			return createFailureResult(SupportedOperationType.REMOVE_WORKER, e);
		}
		
		// A set, so a worker tagged more than once is reported only once; a label whose Traction
		// ID is null is still removed but is not reported.
		final Set<TractionId> workersRemoved = new HashSet<>();
		final NewSingleReclassify timecardReclassify;
		try {
			timecardReclassify = context.getSdkFactory().createNewSingleReclassify(timecardId);
			
			final LabelIterator workerLabels = timecardEntry.getTitleItem().getLabels().getMatching(workerBucket);
			while (workerLabels.hasNext()) {
				final LabelName workerLabelName = workerLabels.next().getLabelName();
				CollectionsUtil.addIfNotNull(workerLabelName.getTractionId(), workersRemoved);
				// Removals are only queued; nothing changes until submit is called.
				timecardReclassify.remove(0, workerLabelName);
			}
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdk, e, "Can't remove the worker tags from " + timecardEntry);
			return createFailureResult(SupportedOperationType.REMOVE_WORKER, e, "Can't remove the worker tags from " + timecardEntry);
		}
		
		// With no worker labels nothing is queued, and the method skips straight to the no-worker
		// success result without touching any properties.
		if (timecardReclassify.hasChangesToPerform()) {
			try {
				timecardReclassify.submit();
			} catch (final Exception e) {
				// An exception thrown after a submit that reports success is ignored and the
				// operation continues; only an unsuccessful submit becomes a failure result. The
				// copy and delete handlers follow the same rule.
				if (!timecardReclassify.wasSuccessful()) {
					Debug.logInfo(Debug.sdk, e, "Can't remove the worker tags from " + timecardEntry);
					return createFailureResult(SupportedOperationType.REMOVE_WORKER, e, "Can't remove the worker tags from " + timecardEntry);
				}
			}
			logNewEntry(timecardReclassify);
			
			final GetPutProperty timecardEntryProps = timecardEdit.getProperties();
			
			boolean changed = false;
			for (final String propName : REMOVE_WORKER_FROM_TIMECARD_ENTRY_PROPERTIES) {
				if (timecardEntryProps.hasProperty(propName)) {
					timecardEntryProps.removeProperty(propName);
					if (!changed) {
						changed = true;
					}
				}
			}
			
			// The property edit is submitted only when at least one listed property was present
			// and removed.
			if (changed) {
				try {
					timecardEdit.submit();
				} catch (final Exception e) {
					if (!timecardEdit.wasSuccessful()) {
						Debug.logInfo(Debug.sdk, e, "Can't apply edit to " + timecardEntry);
						return createFailureResult(SupportedOperationType.REMOVE_WORKER, e, "Can't apply edit to " + timecardEntry);
					}
				}
			}
			logNewEntry(timecardEdit);
			
			final StringBuilder message = new StringBuilder();
			message.append("Successfully removed ");
			// Example: one id gives "Successfully removed worker X from tsi:10-123."; two give
			// "workers X, Y". The order of several ids follows the HashSet and is not fixed.
			if (workersRemoved.size() == 1) {
				message.append("worker ");
				message.append(workersRemoved.iterator().next());
			} else {
				message.append("workers ");
				message.append(FormUtil.join(workersRemoved, ", "));
			}
			message.append(" from ");
			message.append(timecardId.getName());
			message.append(".");
			
			final ImmutableList.Builder<Map<String, Object>> workersDataList = ImmutableList.builder();
			for (final TractionId workerId : workersRemoved) {
				workersDataList.add(getTractionIdMap(workerId));
			}
			return createSuccessResult(SupportedOperationType.REMOVE_WORKER, message.toString(),
					ImmutableMap.of("targetTimecard", getTractionIdMap(timecardId), "workersRemoved", workersDataList.build()));
		}
		
		// This path reports its data under timecardFqid and timecardId keys, not the
		// targetTimecard map used by the other success results.
		return createSuccessResult(SupportedOperationType.REMOVE_WORKER, "No worker was present to remove from " + timecardEntry,
				ImmutableMap.of("timecardFqid", timecardId.getFqid(), "timecardId", timecardId.getName()));
	}
	
	/**
	 * Builds a new entry in the original timecard's project from a template based on that
	 * timecard, submits it, and reports both ids.
	 */
	private final Result copyTimecard() {
		TractionId timecardId = getTractionIdFromUrlFqid(PARAM_NAME_TIMECARD_FQID);
		if (timecardId == null) {
			return createResultForMissingRequestParameter(SupportedOperationType.COPY, PARAM_NAME_TIMECARD_FQID);
		}
		timecardId = timecardId.getOriginal();
		
		final Entry timecardEntry;
		try {
			timecardEntry = context.getJournal().getEntry(timecardId, context.createCleanJournalRequest());
		} catch (final Exception e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load " + timecardId + " for editing.");
			return createFailureResult(SupportedOperationType.COPY, e, "Couldn't load timecard entry " + timecardId + ".");
		}
		
		if (!ENTRY_CLASS_NAME_TIMECARD.equals(timecardEntry.getEntryClass().getName())) {
			final Exception e = new MessageException(timecardEntry + " is not a timecard entry.");
			Debug.logInfo(Debug.sdk, e, "Can't apply this operation");
			return createFailureResult(SupportedOperationType.COPY, e);
		}
		
		final NewEntry timecardCopy;
		try {
			timecardCopy = context.getSdkFactory()
					.createNewEntryFromEntry(timecardId.getProject(), RequestedTemplate.getInstance(timecardId, false, NewEntry.ContentFormat.HTML));
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdk, e, "Can't set up copy of " + timecardId);
			return createFailureResult(SupportedOperationType.COPY, e);
		}
		
		try {
			timecardCopy.submit();
		} catch (final Exception e) {
			if (!timecardCopy.wasSuccessful()) {
				Debug.logInfo(Debug.sdk, e, "Failed to submit " + timecardCopy + ", as copy of " + timecardId);
				return createFailureResult(SupportedOperationType.COPY, e,
						"Failed to submit " + timecardCopy + ", as copy of " + timecardId);
			}
		}
		logNewEntry(timecardCopy);
		
		// The copy's id is read with getNewRecordId, which is called only after the submit step
		// has completed.
		return createSuccessResult(SupportedOperationType.COPY,
				"Successfully created " + timecardCopy + " as copy of " + timecardId + ".",
				ImmutableMap.of("targetTimecard", getTractionIdMap(timecardId), "copy", getTractionIdMap(timecardCopy.getNewRecordId())));
	}
	
	/**
	 * Erases every version of the original timecard in one erasure created for the timecard's
	 * project.
	 */
	private final Result deleteTimecard() {
		TractionId timecardId = getTractionIdFromUrlFqid(PARAM_NAME_TIMECARD_FQID);
		if (timecardId == null) {
			return createResultForMissingRequestParameter(SupportedOperationType.DELETE, PARAM_NAME_TIMECARD_FQID);
		}
		timecardId = timecardId.getOriginal();
		
		final Entry timecardEntry;
		try {
			timecardEntry = context.getJournal().getEntry(timecardId, context.createCleanJournalRequest());
		} catch (final Exception e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load " + timecardId + " for editing.");
			return createFailureResult(SupportedOperationType.DELETE, e, "Couldn't load timecard entry " + timecardId + ".");
		}
		
		if (!ENTRY_CLASS_NAME_TIMECARD.equals(timecardEntry.getEntryClass().getName())) {
			final Exception e = new MessageException(timecardEntry + " is not a timecard entry.");
			Debug.logInfo(Debug.sdk, e, "Can't apply this operation");
			return createFailureResult(SupportedOperationType.DELETE, e);
		}
		
		final NewErasure timecardDelete;
		try {
			timecardDelete = context.getSdkFactory().createNewErasure(timecardId.getProject());
			timecardDelete.eraseAllVersions(timecardId);
		} catch (final Exception e) {
			Debug.logInfo(Debug.sdk, e, "Can't set up deletion of " + timecardId);
			return createFailureResult(SupportedOperationType.DELETE, e);
		}
		
		try {
			timecardDelete.submit();
		} catch (final Exception e) {
			if (!timecardDelete.wasSuccessful()) {
				Debug.logInfo(Debug.sdk, e, "Failed to submit " + timecardDelete + " as deletion of " + timecardId);
				return createFailureResult(SupportedOperationType.DELETE, e,
						"Failed to submit " + timecardDelete + " as deletion of " + timecardId);
			}
		}
		logNewEntry(timecardDelete);
		
		return createSuccessResult(SupportedOperationType.DELETE, "Successfully deleted timecard entry " + timecardId + ".",
				ImmutableMap.of("targetTimecard", getTractionIdMap(timecardId)));
	}
	
	/**
	 * Returns null instead of throwing for a name that matches no constant, and doOperation
	 * reports that as an unknown operationType.
	 */
	private final SupportedOperationType getSupportedOperationType(final String opTypeName) {
		return ObjectsUtil.enumFromString(SupportedOperationType.class, opTypeName, null);
	}
	
	private final TractionId getTractionIdFromUrlFqid(final String fqidParamName) {
		// Long.MIN_VALUE is the default for an absent parameter and maps to null, which each
		// handler reports as a missing timecardFqid.
		final long fqid = context.getOriginalUrl().getLongProperty(fqidParamName, Long.MIN_VALUE);
		if (fqid == Long.MIN_VALUE) {
			return null;
		}
		return context.getSdkFactory().createTractionId(fqid);
	}
	
}
