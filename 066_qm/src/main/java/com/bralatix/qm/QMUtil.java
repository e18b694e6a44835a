package com.bralatix.qm;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.DueStatusUtil;
import com.bralatix.sdk.util.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.Report;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions that help manage qm entries.
 */
public final class QMUtil {

	public static final String ENTRY_CLASS_NAME_FEEDBACK = "qm_feedback";
	public static final String ENTRY_CLASS_NAME_NC = "qm_nc";
	public static final String ENTRY_CLASS_NAME_CA = "qm_ca";
	
	public static final String INDEX_ENTRY_TYPE_NAME_NC = "qm_nc";
	public static final String INDEX_ENTRY_TYPE_NAME_FEEDBACK = "qm_feedback";
	public static final String INDEX_ENTRY_TYPE_NAME_CA = "qm_ca";
	
	public static final String FORM_FACTORY_NAME_QM_FEEDBACK = "qm_feedback";
	public static final String FORM_FACTORY_NAME_QM_NC = "qm_nc";
	public static final String FORM_FACTORY_NAME_QM_CA = "qm_ca";
	
	public static final String FORM_FACTORY_NAME_ONTIME_CONTAINED_NC_COMPLETION_REPORT = "qm_ontime_nc_completion_report";
	
	/**
	 * Form property holding the FQID of the target feedback entry.
	 */
	public static final String FORM_PROP_NAME_FEEDBACK_FQID = "feedback_fqid";

	/**
	 * Form property holding the FQID of the target NC entry.
	 */
	public static final String FORM_PROP_NAME_NC_FQID = "nc_fqid";
	
	/**
	 * Entry field holding the action type of a CA entry.
	 */
	public static final String ENTRY_FIELD_NAME_QM_CA_ACTION_TYPE = "qm_ca_actiontype";


	/**
	 * Reference bucket for the follow-up targets of a feedback entry.
	 */
	public static final String REFERENCE_BUCKET_NAME_IO_IMPLEMENTATION_TARGET = "qm_feedback_followup";
	
	/**
	 * Form property name for the follow-up targets of a feedback entry; same as the reference bucket name.
	 */
	public static final String FORM_PROP_NAME_IO_IMPLEMENTATION_TARGET = "qm_feedback_followup";
	
	
	public enum FeedbackStatus {
		
		/**
		 * There's no such entry.
		 */
		NO_ENTRY,
		
		/**
		 * There's an entry, but it's not a feedback entry.
		 */
		NOT_FEEDBACK,
		
		/**
		 * The feedback entry is still open and has no follow-up yet.
		 */
		WAITING,
		
		/**
		 * The feedback entry is no longer open and has no follow-up.
		 */
		NO_FOLLOW_UP,
		
		/**
		 * The feedback entry is followed up by an NC entry.
		 */
		HAS_NC,
		
		/**
		 * The feedback entry is followed up by a CA entry directly (without an NC entry).
		 */
		HAS_CA,
		
		/**
		 * Another follow-up record already exists.
		 */
		HAS_OTHER,
		
	}
	
	public enum NCStatus {
				
		NO_ENTRY,						
		NOT_NC,							
		WAITING,		
		NO_FOLLOW_UP,	
		HAS_CA,
		
	}
	
	public static final class FeedbackWithStatus {
		
		public final TractionId id;
		public final FeedbackStatus status;
		
		/**
		 * If there is an associated entry (HAS_NC, HAS_CA or HAS_OTHER), its ID should be passed here, else null.
		 */
		private FeedbackWithStatus(TractionId id, FeedbackStatus status) {
			this.id = id;
			this.status = status;
		}
		
	}
	
	public static final class NCCAWithStatus {
		
		public final TractionId caId;
		public final NCStatus status;
		
		private NCCAWithStatus(TractionId caId, NCStatus status) {
			this.caId = caId;
			this.status = status;
		}
		
	}
	
	public static final class TaskParameters {
		
		private final UserSet assignees;
		private final UTCDisplayDate due;
		
		private TaskParameters(UserSet assignees, UTCDisplayDate due) {
			this.assignees = assignees;
			this.due = due;
		}
		
		public final UserSet getAssignees() {
			return (assignees);
		}
		
		public final UTCDisplayDate getDue() {
			return (due);
		}
		
	}
	
	/**
	 * A null class name accepts any entry. An entry whose metadata cannot be loaded is logged and
	 * treated as not matching, so its reference yields no follow-up ID.
	 */
	private static final boolean hasRequiredEntryClass(TractionId entryId, String requiredEntryClassName) {
		if (requiredEntryClassName == null) {
			return true;
		}
		try {
			EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(entryId.getFqid());
			if (!entryInfo.getEntryClass().getName().equals(requiredEntryClassName)) {
				return false;
			}
		} catch (EntryOutOfRangeException ex) {
			Debug.logError(ex, "Failed to load " + entryId);
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the first follows-up on entry ID.
	 * <p>
	 * Only the first reference is considered; it is ignored if it's not of the specified entry class.
	 *
	 * @param followUpEntry The entry whose follows-up on references are examined.
	 * @return The first follows-up on entry ID, else null if there's no such followup entry of the specified entry class name.
	 * If 'requiredEntryClassName' is null, then any entry is allowed.
	 */
	private static final TractionId getFirstFollowsUpOnId(Entry followUpEntry, int outRefDirection, String requiredEntryClassName) {
		ReferenceIterator refiterator = followUpEntry.getReferences().getReferences("followsupon", outRefDirection);
		// Only one reference is examined. If it has the wrong class, null is returned even when a
		// later reference would match.
		if (refiterator.hasNext()) {
			TractionId followsUpOnId = refiterator.nextReference().getTractionId();
			{
				if (hasRequiredEntryClass(followsUpOnId, requiredEntryClassName)) {
					return followsUpOnId;					
				}				
			}
		}
		return null;
	}
	
	private static final TractionId getNCEntryId(Entry followsUp) {
		return getFirstFollowsUpOnId(followsUp, 1, QMUtil.ENTRY_CLASS_NAME_NC);
	}
	
	private static final TractionId getCAEntryId(Entry followsUp) {
		return getFirstFollowsUpOnId(followsUp, 1, QMUtil.ENTRY_CLASS_NAME_CA);
	}
	
	private static final TractionId getOtherEntryId(Entry followsUp) {
		return getFirstFollowsUpOnId(followsUp, 2, null);
	}

	
	/**
	 * @param entry The entry to check for status.
	 * @return The status of the feedback entry.
	 */
	public static final FeedbackWithStatus getFeedbackWithStatus(Entry entry) {
		if (entry == null) {
			return feedbackWithStatusForNoEntry();
		} else if (!ENTRY_CLASS_NAME_FEEDBACK.equals(entry.getEntryClass().getName())) {
			return new FeedbackWithStatus(null, FeedbackStatus.NOT_FEEDBACK);
		} else {
			{
				TractionId ncId = getNCEntryId(entry);
				if (ncId != null) {
					return new FeedbackWithStatus(ncId, FeedbackStatus.HAS_NC);
				}
			}
			{
				TractionId caId = getCAEntryId(entry);
				if (caId != null) {
					return new FeedbackWithStatus(caId, FeedbackStatus.HAS_CA);
				}
			}
			{
				TractionId otherId = getOtherEntryId(entry);
				if (otherId != null) {
					return new FeedbackWithStatus(otherId, FeedbackStatus.HAS_OTHER);
				}
			}						
			// Reached only when no follow-up reference was found. Only an Open labeled status
			// means the entry is still waiting; Closed, Mixed and None all give NO_FOLLOW_UP.
			switch (DueStatusUtil.getLabeledStatus(entry)) {
			
			case Open:
				return new FeedbackWithStatus(null, FeedbackStatus.WAITING);
			
			default:
				return new FeedbackWithStatus(null, FeedbackStatus.NO_FOLLOW_UP);
				
			}
		}		
	}
	
	/**
	 * @param entry The entry to check for status.
	 * @return The status of the NC entry.
	 */

	public static final NCCAWithStatus getNCCAWithStatus(Entry entry) {
		if (entry == null) {
			return nccaWithStatusForNoEntry();
		} else if (!ENTRY_CLASS_NAME_NC.equals(entry.getEntryClass().getName())) {
			return new NCCAWithStatus(null, NCStatus.NOT_NC);
		} else {
			{
				TractionId caId = getCAEntryId(entry);
				if (caId == null) {
					// Open is the only status that makes an NC eligible for a new CA. Every other
					// listed status maps to NO_FOLLOW_UP.
					switch (DueStatusUtil.getLabeledStatus(entry)) {
					
					case Open:						
						return new NCCAWithStatus(null, NCStatus.WAITING);
						
					case Closed:
						// fall through to next case
					case Mixed:
						// fall through to next case
					case None:
						return new NCCAWithStatus(null, NCStatus.NO_FOLLOW_UP);
					}
				}
				// Reached when a CA was found, or when the due status matched none of the listed
				// cases. In that second case caId is null although the status is HAS_CA.
				return new NCCAWithStatus(caId, NCStatus.HAS_CA);								
			}
		}		
	}
	
	/**
	 * Retrieve a target feedback ID from form properties:  The entry must exist and be open and without follow-up, else an
	 * exception is thrown.
	 *
	 * @param formProps
	 * @param context
	 * @return The feedback ID from the ID specified by the form property {@link #FORM_PROP_NAME_FEEDBACK_FQID}.
	 * @throws TractionRuntimeException
	 */
	public static final TractionId getTargetFeedbackFromFormPropertiesX(GetProperty formProps, Context context) throws TractionRuntimeException {
		// A missing property loads as -1. The resulting ID is expected to fail isValid() and then
		// resolve to NO_ENTRY, which reaches the default branch below.
		long fqid = SimpleProperties.loadLong(formProps, FORM_PROP_NAME_FEEDBACK_FQID, -1);
		TractionId id = context.getSdkFactory().createTractionId(context, fqid);
		// Only a valid ID is normalised to its original, so that status checks and the returned ID
		// refer to the same base entry.
		if (id.isValid()) {
			id = id.getOriginal();
		}
		Debug.forms.print("Received feedback ID ", id, " from FQID = ", fqid);
		// Fetch failures from authentication or the journal come back as NO_ENTRY here, not as
		// exceptions. They then hit the default "not specified or invalid" message.
		FeedbackWithStatus status = getFeedbackWithStatus(context, id);
		switch (status.status) {
		
		case NOT_FEEDBACK:
			throw new TractionRuntimeException("The entry ID " + id + " does not refer to a feedback entry, which is required for the nonconformity form.");
			
		case WAITING:
			return id;
		
		case NO_FOLLOW_UP:
			throw new TractionRuntimeException("The feedback entry " + id + " is not currently eligible for follow up (it is not tagged 'to do').");
		
		case HAS_NC:
			throw new TractionRuntimeException("The feedback report " + id + " already has a nonconformity or NC entry (" + status.id + ").");
		
		case HAS_CA:
			throw new TractionRuntimeException("The feedback report " + id + " already has a nonconformity or CA entry (" + status.id + ").");
		
		// This branch covers NO_ENTRY and HAS_OTHER. A feedback entry that already has some other
		// follow-up is reported as unspecified or invalid.
		default:
			throw new TractionRuntimeException("The feedback entry ID was either not specified or was invalid (" + fqid + ").");
		
		}
	}
	
	/**
	 * Same parsing as the X variant, but the status is never checked. The returned ID may be
	 * invalid or refer to any entry.
	 */
	public static final TractionId getTargetFeedbackFromFormPropertiesQ(GetProperty formProps, Context context) {
		long fqid = SimpleProperties.loadLong(formProps, FORM_PROP_NAME_FEEDBACK_FQID, -1);
		TractionId id = context.getSdkFactory().createTractionId(context, fqid);
		if (id.isValid()) {
			id = id.getOriginal();
		}
		Debug.forms.print("Received feedback ID ", id, " from FQID = ", fqid);				
		return id;
		
	}
	
	/**
	 * Same as with {@link QMUtil#getTargetFeedbackFromFormPropertiesX(GetProperty, Context)}, but for NC entries.
	 * @param formProps
	 * @param context
	 * @return The NC ID from the ID specified by the form property {@link #FORM_PROP_NAME_NC_FQID}.
	 * @throws TractionRuntimeException
	 */
	public static final TractionId getTargetNCFromFormPropertiesX(GetProperty formProps, Context context) throws TractionRuntimeException {
		long fqid = SimpleProperties.loadLong(formProps, FORM_PROP_NAME_NC_FQID, -1);
		TractionId id = context.getSdkFactory().createTractionId(context, fqid);
		if (id.isValid()) {
			id = id.getOriginal();
		}
		Debug.forms.print("Received nonconformity ID ", id, " from FQID = ", fqid);
		// Only WAITING yields an ID. Every other status throws, so callers get an open NC without
		// a CA, or an exception.
		NCCAWithStatus status = getNCCAWithStatus(context, id);
		switch (status.status) {
		
		case NOT_NC:
			throw new TractionRuntimeException("The entry ID " + id + " does not refer to a nonconformity entry, which is required for the CA form.");
			
		case WAITING:
			return id;
		
		case NO_FOLLOW_UP:
			throw new TractionRuntimeException("The nonconformity entry " + id + " is not currently eligible for follow up (it is not tagged 'to do').");
		
		case HAS_CA:
			throw new TractionRuntimeException("The nonconformity " + id + " already has a nonconformity (" + status.caId + ").");
		
		// Reached for NO_ENTRY, which includes a missing property, an unreadable entry and
		// authentication failure.
		default:
			throw new TractionRuntimeException("The nonconformity entry ID was either not specified or was invalid (" + fqid + ").");

		}		
	}
	
	/**
	 * Same parsing as the X variant, but the status is never checked.
	 */
	public static final TractionId getTargetNCFromFormPropertiesQ(GetProperty formProps, Context context) {
		long fqid = SimpleProperties.loadLong(formProps, FORM_PROP_NAME_NC_FQID, -1);
		TractionId id = context.getSdkFactory().createTractionId(context, fqid);
		if (id.isValid()) {
			id = id.getOriginal();
		}
		Debug.forms.print("Received nonconformity ID ", id, " from FQID = ", fqid);
		return id;		
	}
	
	public static final FeedbackWithStatus getFeedbackWithStatus(Context context, TractionId id) {
		if (id == null) {
			return feedbackWithStatusForNoEntry();
		} else {
			try {
				// Both authentication and journal failures are collapsed into NO_ENTRY, so callers
				// cannot tell a forbidden entry from a missing one.
				Entry feedback = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
				return (getFeedbackWithStatus(feedback));
			} catch (AuthenticationException ex) {
				return feedbackWithStatusForNoEntry();
			} catch (JournalException ex) {
				return feedbackWithStatusForNoEntry();
			}
		}
	}	
	
	public static final NCCAWithStatus getNCCAWithStatus(Context context, TractionId id) {
		if (id == null) {
			return nccaWithStatusForNoEntry();
		} else {
			try {
				Entry feedback = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
				return (getNCCAWithStatus(feedback));
			} catch (AuthenticationException ex) {
				return nccaWithStatusForNoEntry();
			} catch (JournalException ex) {
				return nccaWithStatusForNoEntry();
			}
		}		
	}
	
	private static final FeedbackWithStatus feedbackWithStatusForNoEntry() {
		return new FeedbackWithStatus(null, FeedbackStatus.NO_ENTRY);
	}
	
	private static final NCCAWithStatus nccaWithStatusForNoEntry() {
		return new NCCAWithStatus(null, NCStatus.NO_ENTRY);		
	}
	
	/**
	 * @param ncOrCAEntry The NC or CA entry whose next action, if any, is to be evaluated.
	 * @return The parameters of the first open phase, else null if there is none.
	 */
	public static final TaskParameters getNextAction(Entry ncOrCAEntry) {
		for (String phaseName : getPhaseNames(ncOrCAEntry)) {
			TaskParameters params = getOpenTaskParametersForPhase(ncOrCAEntry, phaseName);
			if (params != null) {
				return params;
			}
		}
		return null;
	}
	
	public static final UserSet getNextActionAssignees(Entry ncOrCAEntry) {
		TaskParameters params;
		params = getNextAction(ncOrCAEntry);
		if (params == null) {
			// When no phase is open, or the entry is neither NC nor CA, the result is the shared
			// empty set and never null.
			return AbstractUserSet.EMPTY;
		} else {
			return (params.getAssignees());
		}
	}
	
	/**
	 * Gets the user set for all of the leading phases that have been completed.
	 * @param ncOrCAEntry
	 * @return The assignee set of past actions to this point.
	 */
	public static final UserSet getPastActionAssignees(Entry ncOrCAEntry) {
		// LinkedHashSet drops users assigned to several phases while keeping phase order.
		final Set<User> assignees = new LinkedHashSet<User>();
		for (String phaseName : getPhaseNames(ncOrCAEntry)) {
			UTCDisplayDate completed = getPhaseCompletedDate(ncOrCAEntry, phaseName);
			if (completed == null) {
				break;
			}
			getPhaseAssigneeSet(ncOrCAEntry, phaseName).getAll().forEachRemaining(assignees::add);
		}
		return (CollectionUserSet.getUserSet(assignees));
	}
	
	/**
	 * Returns the assignees of all uncompleted phases after the next action, excluding the next action itself.
	 *
	 * @param ncOrCAEntry
	 * @return The assignee set of future actions to this point.
	 */
	public static final UserSet getFutureActionAssignees(Entry ncOrCAEntry) {
		final Set<User> assignees = new LinkedHashSet<User>();
		boolean foundNext = false;
		for (String phaseName : getPhaseNames(ncOrCAEntry)) {
			UTCDisplayDate completed = getPhaseCompletedDate(ncOrCAEntry, phaseName);
			if (foundNext) {
				if (completed == null) {
					getPhaseAssigneeSet(ncOrCAEntry, phaseName).getAll().forEachRemaining(assignees::add);
				}
			} else if (completed == null && getPhaseDueDate(ncOrCAEntry, phaseName) != null) {
				foundNext = true;
			}
		}
		return (CollectionUserSet.getUserSet(assignees));		
	}
	
	/**
	 * The order of these lists defines phase order for next, past and future actions.
	 */
	private static final ImmutableList<String> NC_PHASES = ImmutableList.of(
			"qm_nc_investigation", "qm_nc_control",
			"qm_nc_correction", "qm_nc_consequencemanagement",
			"qm_nc_verification");
	
	private static final ImmutableList<String> CA_PHASES = ImmutableList.of(
			"qm_ca_analysis", "qm_ca_ca",
			"qm_ca_verification");
	
	/**
	 * Any class other than NC or CA gets an empty list, so the phase-based methods return null or
	 * an empty set for it.
	 */
	private static final ImmutableList<String> getPhaseNames(Entry ncOrCAEntry) {
		switch (ncOrCAEntry.getEntryClass().getName()) {
			case QMUtil.ENTRY_CLASS_NAME_NC:
				return NC_PHASES;
			case QMUtil.ENTRY_CLASS_NAME_CA:
				return CA_PHASES;
			default:
				// The shared empty list is returned for every other entry class, so the phase
				// loops run zero times.
				return ImmutableList.of();
		}
	}
	
	/**
	 * @param ncOrCAEntry The NC/CA entry whose next action, if any, is to be evaluated for the specified phase name.
	 * @param phaseName The phase to check.
	 * @return The phase's assignees and due date, else null if the phase has no due date or is completed.
	 */
	private static final TaskParameters getOpenTaskParametersForPhase(Entry ncOrCAEntry, String phaseName) {
		UTCDisplayDate due = getPhaseDueDate(ncOrCAEntry, phaseName);
		if (due == null) {
			// A missing due date marks the phase as not applicable, so it is skipped even when it
			// is not completed.
			return null; // Phase is not applicable.
		} else {
			UTCDisplayDate completed = getPhaseCompletedDate(ncOrCAEntry, phaseName);
			if (completed != null) {
				return null;
			}
			return new TaskParameters(getPhaseAssigneeSet(ncOrCAEntry, phaseName), due);
		}
	}
	
	/**
	 * Fill in default NC or CA form dates that are not yet present in the form store.
	 *
	 * @param context
	 * @param formStore The form properties to fill in.
	 * @param entryClass The entry class of the form; only NC and CA get defaults.
	 * @param postProject The project whose settings hold the date offsets, or null for the journal's defaults.
	 */
	public static final void applyDefaultDates(Context context, GetPutProperty formStore, EntryClass entryClass, Project postProject) {
		GetProperty defaults;
		switch (entryClass.getName()) {
			case QMUtil.ENTRY_CLASS_NAME_NC:
				defaults = getDefaultDatesNC(context, postProject);
				break;
			case QMUtil.ENTRY_CLASS_NAME_CA:
				defaults = getDefaultDatesCA(context, postProject);
				break;
			default:
				defaults = null;
		}
		if (defaults != null) {
			for (String propName : defaults.getPropertyNames()) {
				// Only names absent from the form store are filled in; values the form already
				// holds are kept. Classes other than NC and CA get no defaults.
				if (!formStore.hasProperty(propName)) {
					formStore.putProperty(propName, defaults.getProperty(propName));
				}
			}
		}		
	}
	
	
	/**
	 * startDate is captured once, so every default uses the same start. Offsets are read from
	 * settings lazily, on each getProperty call.
	 */
	private static final GetProperty getDefaultDatesNC(Context context, Project postProject) {
		final Date startDate = getDefaultStartDate(context);
		
		return new GetProperty() {
			@Override
			public final String getProperty(String name) {
				// defaultString turns a null name into an empty string, which falls to the default
				// branch and returns null instead of throwing.
				switch (StringUtils.defaultString(name)) {
				
				case "property_start":
					return (NativeTypeConversion.longToString(startDate.getTime()));
				case "property_due":
					return (getTranslatedDateProperty(startDate, getNCStartDateToDueDateOffsetDays(context, postProject)));
				case "property_qm_nc_investigation_due":
					return (getTranslatedDateProperty(startDate, getNCStartDateToInvestigationDueDateOffsetDays(context, postProject)));
				case "property_qm_nc_control_due":
					return (getTranslatedDateProperty(startDate, getNCStartDateToControlDueDateOffsetDays(context, postProject))); 
				case "property_qm_nc_correction_due":
					return (getTranslatedDateProperty(startDate, getNCStartDateToCorrectionDueDateOffsetDays(context, postProject)));
				case "property_qm_nc_verification_due":
					return (getTranslatedDateProperty(startDate, getNCStartDateToVerificationDueDateOffsetDays(context, postProject)));
				default: return null;
				
				}
			}
			@Override
			public final String[] getPropertyNames() {
				return new String[] {
						"property_start", 
						"property_due",
						"property_qm_nc_investigation_due", 
						"property_qm_nc_control_due", 
						"property_qm_nc_correction_due", 
						"property_qm_nc_verification_due",
						};
			}
		};
	}

	/**
	 * Adds whole 24-hour days in epoch milliseconds. For example, a start of 0 ms with 3 days
	 * gives "259200000" as the string of 3 × 86,400,000.
	 */
	private static final String getTranslatedDateProperty(Date startDate, long days) {
		return (NativeTypeConversion.longToString(startDate.toInstant().plus(days, ChronoUnit.DAYS).toEpochMilli()));
	}
	
	
	private static final GetProperty getDefaultDatesCA(Context context, Project postProject) {
		final Date startDate = getDefaultStartDate(context);
		return new GetProperty() {
			@Override
			public final String getProperty(String name) {
				switch (StringUtils.defaultString(name)) {
				case "property_start":
					return (NativeTypeConversion.longToString(startDate.getTime()));
				case "property_due":
					return (getTranslatedDateProperty(startDate, getCAStartDateToDueDateOffsetDays(context, postProject)));
				case "property_qm_ca_analysis_due":
					return (getTranslatedDateProperty(startDate, getCAStartDateToAnalysisDueDateOffsetDays(context, postProject)));
				case "property_qm_ca_ca_due":
					return (getTranslatedDateProperty(startDate, getCAStartDateToCADueDateOffsetDays(context, postProject)));
				case "property_qm_ca_verification_due":
					return (getTranslatedDateProperty(startDate, getCAStartDateToVerificationDueDateOffsetDays(context, postProject)));
				default: return null;
					
				}
			}
			@Override
			public final String[] getPropertyNames() {
				return new String[] {
						"property_start",
						"property_due",
						"property_qm_ca_analysis_due",
						"property_qm_ca_ca_due",
						"property_qm_ca_verification_due"
				};
			}
		};
	}
	
	/**
	 * @param context
	 * @return The start of *today*.
	 */
	private static final Date getDefaultStartDate(Context context) {
		// This is midnight GMT of the context's current day, so all default dates fall on day
		// boundaries in GMT.
		return DateFormats.getGregorianCalendarForDay(DateUtil.GMT, context.getTodaysDate()).getTime();
	}
	
	private static final long getNCStartDateToDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_nc_offset_days_start_to_due");
	}

	private static final long getNCStartDateToInvestigationDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_nc_offset_days_start_to_investigation_due");
	}
	
	private static final long getNCStartDateToControlDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_nc_offset_days_start_to_control_due");
	}	

	private static final long getNCStartDateToCorrectionDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_nc_offset_days_start_to_correction_due");
	}
	
	private static final long getNCStartDateToVerificationDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_nc_offset_days_start_to_verification_due");
	}

	private static final long getCAStartDateToDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_ca_offset_days_start_to_due");
	}

	private static final long getCAStartDateToAnalysisDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_ca_offset_days_start_to_analysis_due");
	}
	
	private static final long getCAStartDateToCADueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_ca_offset_days_start_to_ca_due");
	}
	
	private static final long getCAStartDateToVerificationDueDateOffsetDays(Context context, Project postProject) {
		return SimpleProperties.loadLong(getProjectProperties(context, postProject), "qm_ca_offset_days_start_to_verification_due");
	}
	
	/**
	 * A null project falls back to the journal's default project settings, so offsets still
	 * resolve when no project is posted to.
	 */
	private static final GetProperty getProjectProperties(Context context, Project postProject) {
		if (postProject == null) {
			return context.getJournal().getJournalProperties().getDefaultProjectSettings();
		} else {
			return (postProject.getSettings(context));
		}
	}
	
	/**
	 * @param ofEntry The entry whose follow-ups are wanted.
	 * @return All entries that follow-up on the specified entry, for instance, new NC, CA, etc.
	 */
	public static final EntryIterator getFollowUpEntries(Entry ofEntry, CJournalRequest jrequest) {
		// Direction 2 gives entries that reference this one as their follows-up target, which is
		// the same direction getOtherEntryId uses.
		return ofEntry.getReferences().getReferences("followsupon", 2).toEntryIterator(jrequest);
	}
	
	/**
	 * @param ncOrCaEntry The entry to examine, must not be null.
	 * @param phaseName
	 * @return The date the specified phase of the entry was completed, else null if it was not completed.
	 *
	 * @see QMPhasedTaskEntryClass#getPhaseCompletedDateType(Entry, String)
	 */
	public static final UTCDisplayDate getPhaseCompletedDate(Entry ncOrCaEntry, String phaseName) {		
		return (ncOrCaEntry.getStandardDate(QMPhasedTaskEntryClass.getPhaseCompletedDateType(ncOrCaEntry, phaseName)));
	}
	
	
	/**
	 * @param ncOrCaEntry The entry that has the specified phase.
	 * @param phaseName
	 * @return The phase's due date, else null if there is none.
	 */
	public static final UTCDisplayDate getPhaseDueDate(Entry ncOrCaEntry, String phaseName) {
		return (ncOrCaEntry.getStandardDate(QMPhasedTaskEntryClass.getPhaseDueDateType(ncOrCaEntry, phaseName)));
	}

	
	/**
	 * @param ncOrCaEntry The entry from which to extract its phase's assignee user set.
	 * @param phaseName The phase whose assignee set is to be computed.
	 * @return The set of users assigned to this phase.
	 */
	public static final UserSet getPhaseAssigneeSet(Entry ncOrCaEntry, String phaseName) {
		return (getPhaseAssigneeUserRole(phaseName).getUsersForEntry(ncOrCaEntry));
	}
		
	/**
	 * The role reads the phase-namespaced "assignee" and "assigned" properties.
	 */
	public static final Entry.UserRole getPhaseAssigneeUserRole(String pPhaseName) {
		return (Entry.getEntryPropertyUserRole(SimplePropertyNameMapper.ns(pPhaseName, "assignee"), SimplePropertyNameMapper.ns(pPhaseName, "assigned")));
	}


	/**
	 * This dynamic role always resolves to the current next action's assignees. The set changes as
	 * phases gain completion dates.
	 */
	public static final Entry.UserRole FOLLOW_UP_ENTRY_USER_ROLE_NEXT_ACTION_ASSIGNEE = new Entry.UserRole() {
		
		public final String getName() {
			return ("qm_followup_next_action_assignee");
		}			

		@Override
		public final UserSet getUsersForEntry(Entry entry) {
			return (QMUtil.getNextActionAssignees(entry));
		}
		
	};
	
	public static final Report.Generator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS = new OnTimeTaskCompletionReportEntryField.GenericOnTimeProjectContainedTaskCompletionReportGenerator() {

		public final String getName() {
			return "qm_project_contained_ncs";
		}

		public String getDisplayName() {
			return "Contained NCs";
		}

		protected final String getFormFactoryName() {
			return FORM_FACTORY_NAME_ONTIME_CONTAINED_NC_COMPLETION_REPORT;
		}
		
	};
		
	
}
