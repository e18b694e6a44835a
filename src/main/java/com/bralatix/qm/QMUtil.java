/*
 * Classifies quality-management feedback and nonconformity entries by what follows up on them,
 * checks the entry named in a form before a follow-up form is built, and works out phase-based
 * task assignees and default form dates. A form's FQID property becomes a TractionId, the context
 * overload loads that entry, and the Entry overload inspects its "followsupon" references through
 * getFirstFollowsUpOnId and hasRequiredEntryClass. The phase helpers walk the ordered phase list
 * that getPhaseNames picks for the entry class, read each phase's due and completed dates, and
 * resolve its assignee role. applyDefaultDates fills absent NC or CA form properties from a start
 * date plus per-project day offsets. All members are static, and the only shared state is the
 * immutable constants.
 */
package com.bralatix.qm;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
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
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;

import core.traction.Engine;
import core.traction.journal.EntryInfo;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static. The only state is the immutable constants below, so the methods can be
 * called from any thread without set-up or call order.
 */
public final class QMUtil {
	
	/**
	 * Entry class names are compared with Entry.getEntryClass().getName() to choose status logic,
	 * phase lists and default-date providers.
	 */
	public static final String ENTRY_CLASS_NAME_FEEDBACK = "qm_feedback";

	public static final String ENTRY_CLASS_NAME_NC = "qm_nc";

	public static final String ENTRY_CLASS_NAME_CA = "qm_ca";

	/**
	 * The index entry type names reuse the entry class strings unchanged.
	 */
	public static final String INDEX_ENTRY_TYPE_NAME_NC =
			ENTRY_CLASS_NAME_NC;

	public static final String INDEX_ENTRY_TYPE_NAME_FEEDBACK =
			ENTRY_CLASS_NAME_FEEDBACK;

	public static final String INDEX_ENTRY_TYPE_NAME_CA =
			ENTRY_CLASS_NAME_CA;

	/**
	 * The form factory names share the same strings as the entry class names.
	 */
	public static final String FORM_FACTORY_NAME_QM_FEEDBACK =
			"qm_feedback";

	public static final String FORM_FACTORY_NAME_QM_NC =
			"qm_nc";

	public static final String FORM_FACTORY_NAME_QM_CA =
			"qm_ca";

	/**
	 * The report generator below returns this from getFormFactoryName.
	 */
	public static final String FORM_FACTORY_NAME_ONTIME_CONTAINED_NC_COMPLETION_REPORT =
			"qm_ontime_nc_completion_report";

	/**
	 * Form property holding the target feedback entry's FQID. The two getTargetFeedback readers
	 * load it with a default of -1 when it is absent.
	 */
	public static final String FORM_PROP_NAME_FEEDBACK_FQID =
			"feedback_fqid";

	/**
	 * Form property holding the target NC's FQID, read with the same -1 default by the two
	 * getTargetNC readers.
	 */
	public static final String FORM_PROP_NAME_NC_FQID =
			"nc_fqid";

	/**
	 * Evaluates to "qm_ca_actiontype", because the CA form factory name is "qm_ca".
	 */
	public static final String ENTRY_FIELD_NAME_QM_CA_ACTION_TYPE =
			FORM_FACTORY_NAME_QM_CA + "_actiontype";

	/**
	 * The reference bucket name and the form property name below hold the same string.
	 */
	public static final String REFERENCE_BUCKET_NAME_IO_IMPLEMENTATION_TARGET =
			"qm_feedback_followup";

	public static final String FORM_PROP_NAME_IO_IMPLEMENTATION_TARGET =
			"qm_feedback_followup";

	/**
	 * The order matters. getNextAction returns the first open phase in this order, and
	 * getPastActionAssignees stops at the first uncompleted one.
	 */
	private static final ImmutableList<String> NC_PHASES =
			ImmutableList.of(
					"qm_nc_investigation",
					"qm_nc_control",
					"qm_nc_correction",
					"qm_nc_consequencemanagement",
					"qm_nc_verification");

	/**
	 * Ordered CA phases, used in the same way as NC_PHASES.
	 */
	private static final ImmutableList<String> CA_PHASES =
			ImmutableList.of(
					"qm_ca_analysis",
					"qm_ca_ca",
					"qm_ca_verification");

	/**
	 * getFeedbackWithStatus checks HAS_NC first, then HAS_CA, then HAS_OTHER. WAITING or
	 * NO_FOLLOW_UP is chosen only when no follow-up link qualifies.
	 */
	public static enum FeedbackStatus {
		NO_ENTRY,
		NOT_FEEDBACK,
		WAITING,
		NO_FOLLOW_UP,
		HAS_NC,
		HAS_CA,
		HAS_OTHER;
	}

	/**
	 * Result states of getNCCAWithStatus. HAS_CA wins over the completion label.
	 */
	public static enum NCStatus {
		NO_ENTRY,
		NOT_NC,
		WAITING,
		NO_FOLLOW_UP,
		HAS_CA;
	}

	/**
	 * Users in this role are computed on each call from the entry's phase dates, so they change as
	 * phases get due or completed dates. The role also labels the empty set that
	 * getNextActionAssignees returns.
	 */
	public static final Entry.UserRole FOLLOW_UP_ENTRY_USER_ROLE_NEXT_ACTION_ASSIGNEE =
			new Entry.UserRole() {

		public final String getName() {
			return "qm_followup_next_action_assignee";
		}

		@Override
		public final UserSet getUsersForEntry(Entry nc) {
			return QMUtil.getNextActionAssignees(nc);
		}
	};

	/**
	 * Report generator for contained NCs. It supplies only a name, a display name and the form
	 * factory name to the generic project-contained generator.
	 */
	public static final ReportGenerator<OnTimeTaskCompletionReport,OnTimeTaskCompletionStats> ON_TIME_TASK_REPORT_GENERATOR_PROJECT_CONTAINED_NCS =
			new OnTimeTaskCompletionReportEntryField.GenericOnTimeProjectContainedTaskCompletionReportGenerator() {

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

	/**
	 * id holds the follow-up entry (NC, CA or other) for the HAS_* states and is null for every
	 * other state. The private constructor means only QMUtil creates these.
	 */
	public static final class FeedbackWithStatus {

		public final TractionId id;

		public final FeedbackStatus status;

		private FeedbackWithStatus(
				TractionId id,
				FeedbackStatus status) {
			this.id = id;
			this.status = status;
		}
	}

	/**
	 * caId is non-null only when status is HAS_CA.
	 */
	public static final class NCCAWithStatus {

		public final TractionId caId;

		public final NCStatus status;

		private NCCAWithStatus(
				TractionId caId,
				NCStatus status) {
			this.caId = caId;
			this.status = status;
		}
	}

	/**
	 * Assignees and due date of one open phase. getOpenTaskParametersForPhase creates it only
	 * after confirming the due date is set, so due is never null.
	 */
	public static final class TaskParameters {

		private final UserSet assignees;

		private final UTCDisplayDate due;

		private TaskParameters(
				UserSet assignees,
				UTCDisplayDate due) {
			this.assignees = assignees;
			this.due = due;
		}

		public final UserSet getAssignees() {
			return assignees;
		}

		public final UTCDisplayDate getDue() {
			return due;
		}
	}

	/**
	 * A null class name accepts any entry. Otherwise the entry's info is looked up by FQID and its
	 * class name compared. A lookup that throws EntryOutOfRangeException is logged and counted as
	 * a mismatch.
	 */
	private static final boolean hasRequiredEntryClass(
			TractionId entryId,
			String requiredEntryClassName) {
		if( requiredEntryClassName == null ) return true;
		try {
			EntryInfo<?,?,?,?,?,?,?> entryInfo =
					Engine.meta
					.getEntryInfo(
							entryId.getFqid());
			if( ! entryInfo.getEntryClass()
					.getName()
					.equals(
							requiredEntryClassName) ) {
				return false;
			}
		} catch( EntryOutOfRangeException exp ){
			Debug.logError(exp,"Failed to load "+entryId);
			return false;
		}
		return true;
	}

	/**
	 * Finds the first follows-up-on connection of an entry.
	 * @param entry
	 * an entry
	 * @param sense
	 * which side of the connection the entry may be on (1 or 2)
	 * @param requiredEntryClassName
	 * required entry class of the follows-up-on entry,
	 * or null if any entry class is OK
	 * @return
	 * ID of the first follows-up-on entry, or null
	 * if there isn't anything suitable
	 */
	private static final TractionId getFirstFollowsUpOnId(
			Entry entry,
			int sense,
			String requiredEntryClassName) {
		// Only the first reference of this sense is examined. If it has the wrong class, null is
		// returned even when a later reference would match.
		ReferenceIterator refs =
				entry.getReferences()
				.getReferences(
						"followsupon",
						sense);
		if( refs.hasNext() ) {
			TractionId otherEntryId = refs.nextReference().getTractionId();
			if( hasRequiredEntryClass(
					otherEntryId,
					requiredEntryClassName) ) {
				return otherEntryId;
			}
		}
		return null;
	}

	private static final TractionId getNCEntryId(
			Entry feedbackDevReport) {
		return getFirstFollowsUpOnId(
				feedbackDevReport,
				/* sense = */ 1, // link goes from feedback TO nonconformity
				ENTRY_CLASS_NAME_NC);
	}

	private static final TractionId getCAEntryId(Entry nc) {
		return getFirstFollowsUpOnId(
				nc,
				/* sense = */ 1, // link goes from NC TO CA
				ENTRY_CLASS_NAME_CA);
	}

	private static final TractionId getOtherEntryId(
			Entry feedbackDevReport) {
		return getFirstFollowsUpOnId(
				feedbackDevReport,
				/* sense = */ 2, // link goes from other TO feedback
				null); // any entry class ok
	}

	/**
	 * Precedence example: a feedback entry with an outgoing link to an NC and an incoming link
	 * from another entry yields HAS_NC with the NC's id. A non-feedback entry yields NOT_FEEDBACK
	 * without any reference being read.
	 */
	public static final FeedbackWithStatus getFeedbackWithStatus(
			Entry devReport) {
		if( devReport == null ) {
			return feedbackWithStatusForNoEntry();
		} else if( ! ENTRY_CLASS_NAME_FEEDBACK.equals(
				devReport.getEntryClass().getName()) ) {
			return new FeedbackWithStatus(
					null, // id
					FeedbackStatus.NOT_FEEDBACK);
		}
		final TractionId ncId = getNCEntryId(devReport);
		if( ncId != null ) {
			return new FeedbackWithStatus(
					ncId,
					FeedbackStatus.HAS_NC);
		} else {
			// This looks for an outgoing follows-up-on link from the feedback straight to a CA
			// entry. It is reached only when no NC link qualified.
			final TractionId caId = getCAEntryId(devReport);
			if( caId != null ) {
				return new FeedbackWithStatus(
						caId,
						FeedbackStatus.HAS_CA);
			} else {
				// Incoming links of any class count, so any entry following up on this feedback
				// gives HAS_OTHER.
				final TractionId otherId = getOtherEntryId(devReport);
				if( otherId != null ) {
					return new FeedbackWithStatus(
							otherId,
							FeedbackStatus.HAS_OTHER);
				} else {
					// Only the OPEN label gives WAITING. CLOSED and every other label, through
					// default, give NO_FOLLOW_UP.
					switch( CompletionStatus.getLabeledStatus(
							devReport) ) {
					case OPEN:
						return new FeedbackWithStatus(
								null, // id
								FeedbackStatus.WAITING);
					case CLOSED:
					default:
						return new FeedbackWithStatus(
								null, // id
								FeedbackStatus.NO_FOLLOW_UP);
					}
				}
			}
		}
	}

	/**
	 * Same shape as getFeedbackWithStatus, but only a CA link is looked for. Without one, the
	 * entry's completion label decides between WAITING and NO_FOLLOW_UP.
	 */
	public static final NCCAWithStatus getNCCAWithStatus(
			Entry nc) {
		if( nc == null ) {
			return nccaWithStatusForNoEntry();
		} else if( ! ENTRY_CLASS_NAME_NC.equals(
				nc.getEntryClass().getName()) ) {
			return new NCCAWithStatus(
					null, // id
					NCStatus.NOT_NC);
		}

		final TractionId caId = getCAEntryId(nc);
		if( caId == null ) {
			// OPEN means the NC still awaits a CA. CLOSED, MIXED and NONE all count as not
			// eligible.
			switch( CompletionStatus.getLabeledStatus(nc) ) {
			case OPEN:
				return new NCCAWithStatus(
						null, // id
						NCStatus.WAITING);
			case CLOSED:
			case MIXED:
			case NONE:
				return new NCCAWithStatus(
						null, // id
						NCStatus.NO_FOLLOW_UP);
			}
			throw new MatchException(null,null);
		} else {
			return new NCCAWithStatus(
					caId,
					NCStatus.HAS_CA);
		}
	}

	/**
	 * Returns the feedback id only when its status is WAITING, meaning open with no follow-up yet.
	 * Every other status throws with a message naming the id, or the raw FQID for NO_ENTRY. A
	 * missing property gives -1, which goes through the same lookup as any other value.
	 */
	public static final TractionId getTargetFeedbackFromFormPropertiesX(
			GetProperty formProps,
			Context context)
			throws TractionRuntimeException {
		final long fqid =
				SimpleProperties.loadLong(
						formProps,
						FORM_PROP_NAME_FEEDBACK_FQID,
						-1L);
		TractionId devReportId =
				context.getSdkFactory()
				.createTractionId(fqid);
		// Only valid ids are mapped to their original. An invalid id is passed unchanged to the
		// lookup, which reports NO_ENTRY if the entry cannot be loaded.
		if( devReportId.isValid() )  {
			devReportId = devReportId.getOriginal();
		}
		Debug.forms.print("Received feedback ID ",devReportId," from FQID = ",fqid);
		final FeedbackWithStatus devReportWithStatus =
				getFeedbackWithStatus(
						context,
						devReportId);
		switch( devReportWithStatus.status ) {
		case WAITING:
			return devReportId;
		case NOT_FEEDBACK:
			throw new TractionRuntimeException(
					"The entry ID "+
							devReportId+
							" does not refer to a feedback entry, "+
							"which is required for the nonconformity form.");
		case NO_FOLLOW_UP:
			throw new TractionRuntimeException(
					"The feedback entry "+
							devReportId+
							" is not currently eligible for follow up "+
							"(it is not tagged 'to do').");
		case HAS_NC:
			throw new TractionRuntimeException(
					"The feedback report "+
							devReportId+
							" already has a nonconformity or NC entry ("+
							devReportWithStatus.id+
							").");
		case HAS_CA:
			throw new TractionRuntimeException(
					"The feedback report "+
							devReportId+
							" already has a nonconformity or CA entry ("+
							devReportWithStatus.id+
							").");
		case NO_ENTRY:
		default:
			throw new TractionRuntimeException(
					"The feedback entry ID was either not specified "+
							"or was invalid ("+fqid+").");
		}
	}

	/**
	 * Reads the target feedback ID from the form properties
	 * without validating its follow up status.
	 */
	public static final TractionId getTargetFeedbackFromFormPropertiesQ(
			GetProperty formProps,
			Context context) {
		final long fqid =
				SimpleProperties.loadLong(
						formProps,
						FORM_PROP_NAME_FEEDBACK_FQID,
						-1L);
		TractionId devReportId =
				context.getSdkFactory()
				.createTractionId(fqid);
		if( devReportId.isValid() )  {
			devReportId = devReportId.getOriginal();
		}
		Debug.forms.print("Received feedback ID ",devReportId," from FQID = ",fqid);
		return devReportId;
	}

	/**
	 * NC counterpart of getTargetFeedbackFromFormPropertiesX: only WAITING returns the id, and
	 * every other status throws.
	 */
	public static final TractionId getTargetNCFromFormPropertiesX(
			GetProperty formProps,
			Context context)
			throws TractionRuntimeException {
		final long fqid =
				SimpleProperties.loadLong(
						formProps,
						FORM_PROP_NAME_NC_FQID,
						-1L);
		TractionId ncId =
				context.getSdkFactory()
				.createTractionId(fqid);
		if( ncId.isValid() )  {
			ncId = ncId.getOriginal();
		}
		Debug.forms.print("Received nonconformity ID ",ncId," from FQID = ",fqid);
		final NCCAWithStatus ncWithStatus =
				getNCCAWithStatus(
						context,
						ncId);
		switch( ncWithStatus.status ) {
		case WAITING:
			return ncId;
		case NOT_NC:
			throw new TractionRuntimeException(
					"The entry ID "+
							ncId+
							" does not refer to a nonconformity entry, "+
							"which is required for the CA form.");
		case NO_FOLLOW_UP:
			throw new TractionRuntimeException(
					"The nonconformity entry "+
							ncId+
							" is not currently eligible for follow up "+
							"(it is not tagged 'to do').");
		case HAS_CA:
			throw new TractionRuntimeException(
					"The nonconformity "+
							ncId+
							" already has a nonconformity ("+
							ncWithStatus.caId+
							").");
		case NO_ENTRY:
		default:
			throw new TractionRuntimeException(
					"The nonconformity entry ID was either not specified "+
							"or was invalid ("+fqid+").");
		}
	}

	/**
	 * Returns the NC id without loading the entry or checking its status.
	 */
	public static final TractionId getTargetNCFromFormPropertiesQ(
			GetProperty formProps,
			Context context) {
		final long fqid =
				SimpleProperties.loadLong(
						formProps,
						FORM_PROP_NAME_NC_FQID,
						-1L);
		TractionId ncId =
				context.getSdkFactory()
				.createTractionId(fqid);
		if( ncId.isValid() )  {
			ncId = ncId.getOriginal();
		}
		Debug.forms.print("Received nonconformity ID ",ncId," from FQID = ",fqid);
		return ncId;
	}

	/**
	 * A null id, an authentication failure and a journal error all become NO_ENTRY, so callers
	 * cannot tell these cases apart.
	 */
	public static final FeedbackWithStatus getFeedbackWithStatus(
			Context context,
			TractionId entryId) {
		if( entryId == null ) {
			return feedbackWithStatusForNoEntry();
		}
		try {
			final Entry entry =
					context.getJournal()
					.getEntry(
							entryId,
							context.getDefaultJournalRequest());
			return getFeedbackWithStatus(entry);
		} catch( AuthenticationException | JournalException exp ) {
			return feedbackWithStatusForNoEntry();
		}
	}

	/**
	 * Loads the entry with the default journal request and collapses null ids and load failures
	 * into NO_ENTRY, like the feedback overload.
	 */
	public static final NCCAWithStatus getNCCAWithStatus(
			Context context,
			TractionId entryId) {
		if( entryId == null ) {
			return nccaWithStatusForNoEntry();
		}
		try {
			final Entry entry =
					context.getJournal()
					.getEntry(
							entryId,
							context.getDefaultJournalRequest());
			return getNCCAWithStatus(entry);
		} catch( AuthenticationException | JournalException exp ) {
			return nccaWithStatusForNoEntry();
		}
	}

	private static final FeedbackWithStatus feedbackWithStatusForNoEntry() {
		return new FeedbackWithStatus(
				null, // id
				FeedbackStatus.NO_ENTRY);
	}

	private static final NCCAWithStatus nccaWithStatusForNoEntry() {
		return new NCCAWithStatus(
				null, // id
				NCStatus.NO_ENTRY);
	}

	/**
	 * Example: for an NC whose investigation phase has a completed date and whose control phase
	 * has a due date but no completed date, the control phase's assignees and due date are
	 * returned. Entry classes other than NC and CA have no phases, so they give null.
	 */
	public static final TaskParameters getNextAction(
			Entry ncOrCA) {
		for( String phaseName : getPhaseNames(ncOrCA) ) {
			TaskParameters parms =
					getOpenTaskParametersForPhase(
							ncOrCA,
							phaseName);
			if( parms != null ) {
				return parms;
			}
		}
		return null;
	}

	/**
	 * With no open phase, an empty set tagged with the next-action role is returned instead of
	 * null.
	 */
	public static final UserSet getNextActionAssignees(
			Entry ncOrCA) {
		TaskParameters parms =
				getNextAction(ncOrCA);
		if( parms == null ) {
			return AbstractUserSet.empty(FOLLOW_UP_ENTRY_USER_ROLE_NEXT_ACTION_ASSIGNEE);
		} else {
			return parms.getAssignees();
		}
	}

	/**
	 * Assignees are collected from phases in order until the first uncompleted phase. Example:
	 * investigation done, control open, correction done gives only the investigation assignees.
	 * The LinkedHashSet removes duplicate users and keeps first-seen order. Feedback entries have
	 * no phases, so they yield an empty set.
	 */
	public static final UserSet getPastActionAssignees(
			Entry ncOrCAOrFeedback) {
		Set<User> pastAssignees = new LinkedHashSet<>();
		for( String phaseName : getPhaseNames(ncOrCAOrFeedback) ) {
			UTCDisplayDate completed =
					getPhaseCompletedDate(
							ncOrCAOrFeedback,
							phaseName);
			if( completed == null ) break;
			getPhaseAssigneeSet(
					ncOrCAOrFeedback,
					phaseName)
			.getAll()
			.forEachRemaining(
					pastAssignees::add);
		}
		return CollectionUserSet.getUserSet(pastAssignees);
	}

	/**
	 * If no phase has a due date without a completed date, haveNext never becomes true and the
	 * result is empty. Uncompleted phases before the next action that lack a due date are passed
	 * over.
	 */
	public static final UserSet getFutureActionAssignees(
			Entry ncOrCAOrFeedback) {
		Set<User> futureAssignees = new LinkedHashSet<>();
		// The next action (the first uncompleted phase with a due date, as in getNextAction) is
		// skipped. Only uncompleted phases after it are gathered, and completed phases found later
		// are ignored. For phases A (done), B (open) and C (open), only C's assignees are returned.
		boolean haveNext = false;
		for( String phaseName : getPhaseNames(ncOrCAOrFeedback) ) {
			UTCDisplayDate completed =
					getPhaseCompletedDate(
							ncOrCAOrFeedback,
							phaseName);
			if( haveNext ) {
				if( completed == null ) {
					getPhaseAssigneeSet(
							ncOrCAOrFeedback,
							phaseName)
					.getAll()
					.forEachRemaining(
							futureAssignees::add);
				}
			} else if( completed == null && getPhaseDueDate(ncOrCAOrFeedback,phaseName) != null ) {
				// This phase is the next action itself, so its assignees are deliberately not
				// added.
				haveNext = true;
			}
		}
		return CollectionUserSet.getUserSet(futureAssignees);
	}

	/**
	 * Any class other than NC or CA maps to an empty list, so the phase loops in callers run zero
	 * times.
	 */
	private static final ImmutableList<String> getPhaseNames(
			Entry ncOrCA) {
		switch( ncOrCA.getEntryClass().getName() ) {
		case ENTRY_CLASS_NAME_NC:
			return NC_PHASES;
		case ENTRY_CLASS_NAME_CA:
			return CA_PHASES;
		default:
			return ImmutableList.of();
		}
	}

	/**
	 * Returns null when the phase has no due date or already has a completed date. The due date is
	 * checked first, so the completed date is read only for phases that have a due date.
	 */
	private static final TaskParameters getOpenTaskParametersForPhase(
			Entry ncOrCA,
			String phaseName) {
		UTCDisplayDate due = getPhaseDueDate(ncOrCA,phaseName);
		if( due == null ) return null;
		UTCDisplayDate completed = getPhaseCompletedDate(ncOrCA,phaseName);
		if( completed != null ) return null;
		return new TaskParameters(
				getPhaseAssigneeSet(ncOrCA,phaseName),
				due);
	}

	/**
	 * Only NC and CA classes get defaults, and any other class leaves the store untouched. A
	 * property the store already has is never overwritten, so values entered on the form survive.
	 */
	public static final void applyDefaultDates(
			Context context,
			GetPutProperty formStore,
			EntryClass entryClass,
			Project postProject) {
		GetProperty defaultDates;
		switch( entryClass.getName() ) {
		case ENTRY_CLASS_NAME_NC:
			defaultDates = getDefaultDatesNC(context,postProject);
			break;
		case ENTRY_CLASS_NAME_CA:
			defaultDates = getDefaultDatesCA(context,postProject);
			break;
		default:
			defaultDates = null;
			break;
		}

		if( defaultDates != null ) {
			// The copy is driven by getPropertyNames, so a key handled in getProperty but missing
			// from that set is never copied.
			for( String propName : defaultDates.getPropertyNames() ) {
				if( ! formStore.hasProperty(propName) ) {
					formStore.putProperty(
							propName,
							defaultDates.getProperty(
									propName));
				}
			}
		}
		return;
	}

	/**
	 * The start date is fixed once, when this provider is built. The offsets are read from project
	 * settings each time getProperty is called.
	 */
	private static final GetProperty getDefaultDatesNC(
			Context context,
			Project postProject) {
		final Date startDate = getDefaultStartDate(context);
		return new GetProperty() {

			@Override
			public final String getProperty(String propertyName) {
				// defaultString turns a null name into "", which falls to the default case and
				// returns null.
				switch( StringUtils.defaultString(propertyName) ) {
				case "property_start":
					// The start property is stored as the epoch-millisecond count turned into a
					// string.
					return NativeTypeConversion.longToString(startDate.getTime());
				case "property_due":
					return getTranslatedDateProperty(
							startDate,
							getNCStartDateToDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_nc_investigation_due":
					return getTranslatedDateProperty(
							startDate,
							getNCStartDateToInvestigationDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_nc_control_due":
					return getTranslatedDateProperty(
							startDate,
							getNCStartDateToControlDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_nc_correction_due":
					return getTranslatedDateProperty(
							startDate,
							getNCStartDateToCorrectionDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_nc_verification_due":
					return getTranslatedDateProperty(
							startDate,
							getNCStartDateToVerificationDueDateOffsetDays(
									context,
									postProject));
				default:
					return null;
				}
			}

			@Override
			public final java.util.Set<String> getPropertyNames() {
				return java.util.Set.of(
						"property_start",
						"property_due",
						"property_qm_nc_investigation_due",
						"property_qm_nc_control_due",
						"property_qm_nc_correction_due",
						"property_qm_nc_verification_due"
				);
			}
		};
	}

	/**
	 * Adds whole 24-hour days to the start instant. Example: a start at midnight GMT with a 14-day
	 * offset gives 14 × 86,400,000 ms later, written as an epoch-millisecond string. A negative
	 * offset moves the date earlier.
	 */
	private static final String getTranslatedDateProperty(
			Date startDate,
			long offsetFromStartDateDays) {
		return NativeTypeConversion.longToString(
				startDate.toInstant()
				.plus(
						offsetFromStartDateDays,
						ChronoUnit.DAYS)
				.toEpochMilli());
	}

	/**
	 * CA counterpart of getDefaultDatesNC, with the same start date and per-call offset lookups
	 * but CA phase keys.
	 */
	private static final GetProperty getDefaultDatesCA(
			Context context,
			Project postProject) {
		final Date startDate = getDefaultStartDate(context);
		return new GetProperty() {

			@Override
			public final String getProperty(String propertyName) {
				switch( StringUtils.defaultString(propertyName) ) {
				case "property_start":
					return NativeTypeConversion.longToString(startDate.getTime());
				case "property_due":
					return getTranslatedDateProperty(
							startDate,
							getCAStartDateToDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_ca_analysis_due":
					return getTranslatedDateProperty(
							startDate,
							getCAStartDateToAnalysisDueDateOffsetDays(
									context,
									postProject));
				case "property_qm_ca_ca_due":
					return getTranslatedDateProperty(
							startDate,
							getCAStartDateToCADueDateOffsetDays(
									context,
									postProject));
				case "property_qm_ca_verification_due":
					return getTranslatedDateProperty(
							startDate,
							getCAStartDateToVerificationDueDateOffsetDays(
									context,
									postProject));
				default:
					return null;
				}
			}

			@Override
			public final java.util.Set<String> getPropertyNames() {
				return java.util.Set.of(
						"property_start",
						"property_due",
						"property_qm_ca_analysis_due",
						"property_qm_ca_ca_due",
						"property_qm_ca_verification_due"
				);
			}
		};
	}

	/**
	 * Returns the default start date: the day given by
	 * {@link Context#getTodaysDate()}, at the start of that
	 * day in the GMT time zone.
	 * 
	 * @param context
	 * should not be null
	 */
	private static final Date getDefaultStartDate(Context context) {
		return DateFormats.getGregorianCalendarForDay(
				DateUtil.GMT,
				context.getTodaysDate()).getTime();
	}

	/**
	 * Each offset reader loads one long from the project settings under its own key, or from the
	 * journal's default project settings when no project is given.
	 */
	private static final long getNCStartDateToDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(
						context,
						postProject),
				"qm_nc_offset_days_start_to_due");
	}

	private static final long getNCStartDateToInvestigationDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_nc_offset_days_start_to_investigation_due");
	}

	private static final long getNCStartDateToControlDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_nc_offset_days_start_to_control_due");
	}

	private static final long getNCStartDateToCorrectionDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_nc_offset_days_start_to_correction_due");
	}

	private static final long getNCStartDateToVerificationDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_nc_offset_days_start_to_verification_due");
	}

	private static final long getCAStartDateToDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(
						context,
						postProject),
				"qm_ca_offset_days_start_to_due");
	}

	private static final long getCAStartDateToAnalysisDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_ca_offset_days_start_to_analysis_due");
	}

	private static final long getCAStartDateToCADueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_ca_offset_days_start_to_ca_due");
	}

	private static final long getCAStartDateToVerificationDueDateOffsetDays(
			Context context,
			Project postProject) {
		return SimpleProperties.loadLong(
				getProjectProperties(context,postProject),
				"qm_ca_offset_days_start_to_verification_due");
	}

	/**
	 * A null project means the journal-wide default project settings are used.
	 */
	private static final GetProperty getProjectProperties(
			Context context,
			Project postProject) {
		if( postProject == null ) {
			return context.getJournal().getJournalProperties().getDefaultProjectSettings();
		} else {
			return postProject.getSettings();
		}
	}

	/**
	 * Unlike getFirstFollowsUpOnId, this returns every outgoing follows-up-on link, loaded with
	 * the given request and with no entry class filter.
	 */
	public static final EntryIterator getFollowUpEntries(
			Entry entry,
			CJournalRequest jrequest) {
		return entry.getReferences()
				.getReferences(
						"followsupon",
						/* sense = */ Reference.DIRECTION_OUTGOING)
				.toEntryIterator(
						jrequest);
	}

	/**
	 * The date type is resolved per entry and phase by QMPhasedTaskEntryClass. Callers treat a
	 * null result as the phase not being completed.
	 */
	public static final UTCDisplayDate getPhaseCompletedDate(
			Entry ncOrCA,
			String phaseName) {
		return ncOrCA.getStandardDate(
				QMPhasedTaskEntryClass.getPhaseCompletedDateType(
						ncOrCA,
						phaseName));
	}

	/**
	 * A null due date means the phase is not counted as an open task by
	 * getOpenTaskParametersForPhase.
	 */
	public static final UTCDisplayDate getPhaseDueDate(
			Entry ncOrCA,
			String phaseName) {
		return ncOrCA.getStandardDate(
				QMPhasedTaskEntryClass.getPhaseDueDateType(
						ncOrCA,
						phaseName));
	}

	/**
	 * Assignees are resolved through the phase's property-backed user role at call time.
	 */
	public static final UserSet getPhaseAssigneeSet(
			Entry ncOrCA,
			String phaseName) {
		return getPhaseAssigneeUserRole(phaseName)
				.getUsersForEntry(ncOrCA);
	}

	/**
	 * Both property names are namespaced by the phase name, for example "qm_nc_control" with
	 * "assignee" and with "assigned", so each phase has its own assignee properties.
	 */
	public static final Entry.UserRole getPhaseAssigneeUserRole(
			String phaseName) {
		return Entry.getEntryPropertyUserRole(
				SimplePropertyNameMapper.ns(phaseName, "assignee"),
				SimplePropertyNameMapper.ns(phaseName, "assigned"));
	}

}
