package com.bralatix.audit;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.EventStartDateFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.tom.TomUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class AuditUtil {

	//**********************************************************************
	//  INDEX ENTRY TYPE/ENTRY CLASS NAMES   
	//**********************************************************************
	
	/** The entry class name for an audit profile. */
	public static final String ENTRY_CLASS_NAME_PROFILE =
			"audit_profile";

	/** The entry class name for an audit event. */
	public static final String ENTRY_CLASS_NAME_EVENT =
			"audit_event";

	/** The entry class name for an audit finding. */
	public static final String ENTRY_CLASS_NAME_FINDING =
			"audit_finding";

	/** The entry class name for audit follow-up tasks. */
	public static final String ENTRY_CLASS_NAME_TASK =
			"audit_task";
	
	
	/** The index entry type name for an audit profile. */
	public static final String
	INDEX_ENTRY_TYPE_NAME_PROFILE = "audit_profile";
	
	/** The index entry type name for an audit event. */
	public static final String
	INDEX_ENTRY_TYPE_NAME_EVENT = "audit_event";
	
	/** The index entry type name for an audit finding. */
	public static final String
	INDEX_ENTRY_TYPE_NAME_FINDING = "audit_finding";
	
	/** The index entry type name for an audit follow-up task. */
	public static final String
	INDEX_ENTRY_TYPE_NAME_FOLLOWUP_TASK = "audit_task";
	
	//**********************************************************************
	//  FORM FACTORY NAMES
	//**********************************************************************
	
	/** The form factory name for the 'schedule audit event' form. */
	public static final String
	FORM_FACTORY_NAME_EVENT_SETUP = "audit_event_setup";
	

	/** The form factory name for the 'process audit' form. */
	public static final String
	FORM_FACTORY_NAME_EVENT = "audit_event";
	
	//************************************************************************
	//  LABEL NAME BUCKET NAMES 
	//************************************************************************

	/** The name of the audit profile label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_PROFILE =
			"audit_profile";
	
	/** The name of the audit event label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_EVENT =
			"audit_event";
	
	/** The name of the audit finding label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_FINDING =
			"audit_finding";
	
	/** The name of the audit type label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_AUDIT_TYPE =
			"audit_type";

	/** The name of the audit finding issue type label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_FINDING_ISSUE_TYPE =
			"audit_finding_issuetype";


	/** The name of the audit finding repeat issue label name bucket. */
	public static final String LABEL_NAME_BUCKET_NAME_FINDING_REPEAT_ISSUE =
			"audit_finding_repeatissue";


	
	//************************************************************************
	//  REFERENCE BUCKET NAMES 
	//************************************************************************
	
	/** The name of the audit profile event template reference bucket,
	 *  which specifies the event template for a profile. */
	public static final String REFERENCE_BUCKET_NAME_AUDIT_PROFILE_EVENT_TEMPLATE =
			"audit_profile_event_template";


	/** The name of the audit profile finding template reference bucket,
	 *  which specifies the finding template for a profile. */
	public static final String REFERENCE_BUCKET_NAME_AUDIT_PROFILE_FINDING_TEMPLATE =
			"audit_profile_finding_template";

	//************************************************************************
	//  ENTRY PROPERTY NAMES 
	//************************************************************************

	/** The name of the auditor user property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_AUDITOR =
			"audit_auditor";

	/** The name of the auditor_ext property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_AUDITOR_EXT =
			"audit_auditor_ext";

	/** The name of the co-auditor user property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_COAUDITOR =
			"audit_coauditor";

	/** The name of the co-auditor_ext property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_COAUDITOR_EXT =
			"audit_coauditor_ext";
	
	/** The name of the auditee user property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_AUDITEE =
			"audit_auditee";

	/** The name of the auditee_ext property of audit events. */
	public static final String ENTRY_PROPERTY_NAME_AUDITEE_EXT =
			"audit_auditee_ext";

	//************************************************************************
	//  FORM PROPERTY NAMES 
	//************************************************************************

	/** The name of the form property that specifies an audit profile. */
	public static final String FORM_PROPERTY_NAME_PROFILE =
			"audit_profile";

	/** The name of the form property that specifies an audit event. */
	public static final String FORM_PROPERTY_NAME_EVENT =
			"audit_event";

	/** The name of the form property that specifies an audit finding. */
	public static final String FORM_PROPERTY_NAME_FINDING =
			"audit_finding";

	/** The name of the form property that specifies an audit status. */
	public static final String FORM_PROPERTY_NAME_AUDIT_STATUS =
			"audit_status";
	
	/** The name of the audit {@link #FORM_FACTORY_NAME_EVENT_SETUP event
	 *  setup form} property that selects the audit profile of the new
	 *  audit event. */
	public static final String EVENT_SETUP_FORM_PROPERTY_NAME_PROFILE =
			"audit_event_setup_tom_process_audit_profile";
	
	
	//************************************************************************
	//  PROJECT PROPERTY NAMESPACES, NAMES, and VALUES
	//************************************************************************

	/** The name of the audit finding template per project setting. */
	public static final String PROJECT_PROP_NAMESPACE_AUDIT_PROFILE_FINDING_TEMPLATE =
			"audit_profile_finding_template";

	/** The name of the audit profile template per project setting. */
	public static final String PROJECT_PROP_NAMESPACE_AUDIT_PROFILE_TEMPLATE =
			"audit_profile_template";


	/** The name of the project property that
	 *  sets the default number of days after the
	 *  audit's completion date that it is due for approval. */
	public static final String PROJECT_PROP_NAME_AUDIT_DAYS_COMPLETION_TO_APPROVAL_DUE_DEFAULT =
			"audit_days_completion_to_approval_due_default";



	/**
	 * The status of an audit profile with respect to its next audit event.
	 */
	public enum ProfileNextEventStatus {
		/** The specified entry is not a profile. */
		NOT_PROFILE,
		/** The profile recurs and there is a scheduled event for it. */
		REPEATING_SCHEDULED,
		/** The profile recurs, there is no scheduled event for it,
		 *  and its default next date has not yet passed. */
		REPEATING_UNSCHEDULED,
		/** The profile recurs, there is no scheduled event for it,
		 *  and its default next date has passed. */
		REPEATING_OVERDUE,
		/** There is a scheduled event corresponding to this profile. */
		NON_REPEATING_SCHEDULED,
		/** There is no scheduled event corresponding to this profile,
		 *  and this profile does not recur.*/
		NON_REPEATING_UNSCHEDULED;
		/**
		 * The message key is built from the constant name, so renaming a constant needs a matching
		 * message key. For example, REPEATING_OVERDUE reads
		 * audit_profile_next_event_status_repeating_overdue_display_name.
		 */
		public final String getDisplayText() {
			return i18n.msg(
					"@tom",
					"audit_profile_next_event_status"
					+ "_" + name().toLowerCase()
					+ "_display_name"
					);
		}
	}


	//*******************************************************************
	//  AUDIT UTILITY METHODS FOR CONVENIENCE ACCESS
	//*******************************************************************


	//************************************************************
	//  HELPERS
	//************************************************************

	/** Returns the set of entry types which indicate valid
	 *  follow-up action tasks to create during an audit. */
	public static final Set<String> getFollowUpActionIndexEntryTypeNames() {
		// The same set of types is used wherever follow-ups are found or counted, so adding a type
		// here affects all of them.
		return ImmutableSet.of(
				INDEX_ENTRY_TYPE_NAME_FOLLOWUP_TASK,
				"qm_nc",
				"qm_ca",
				"io",
				"ci_innovation"
				);
	}
	
	//************************************************************
	//   UTILITIES FOR CHANGING THE CONTEXT ENTRY
	//************************************************************

	
	/**
	 * Gets an audit profile entry from a context entry, if possible
	 * and only if unambiguous.
	 * @param contextEntry  The context entry, roughly speaking.
	 * @return An audit profile entry reachable from the {@code contextEntry},
	 * or {@code null} if {@code contextEntry} was {@code null}
	 * or if a unique profile could not be found.
	 */
	public static final Entry getProfile(Entry contextEntry) {
		Entry profile;
		if (contextEntry == null)
			profile = null;
		else switch (contextEntry.getEntryClass().getName()) {
		// For a process, a profile is returned only when it has exactly one; several give null.
		case "tom_process":
			profile = getOnlyProcessProfile(contextEntry);
			break;
		case ENTRY_CLASS_NAME_PROFILE:
			profile = contextEntry;
			break;
		default:
			// Entries whose class has no profile label bucket cannot be tagged with a profile, so
			// no lookup is attempted.
			profile =
			(contextEntry.getEntryClass().getLabelNameBucket(
					LABEL_NAME_BUCKET_NAME_PROFILE) == null) ? null :
			SdkServiceUtil.getEntryFromEntryTags(
					contextEntry,
					contextEntry.getContext().createCleanJournalRequest(),
					ImmutableSet.of(LABEL_NAME_BUCKET_NAME_PROFILE),
					ImmutableSet.of(ENTRY_CLASS_NAME_PROFILE)
					);
		}
		return profile;
	}

	/**
	 * Given a context entry, attempts to reach an associated
	 * audit event entry.
	 * @param contextEntry  The context entry.
	 */
	public static final Entry getEvent(Entry contextEntry) {
		Entry event;
		if (contextEntry == null)
			event = null;
		else switch (contextEntry.getEntryClass().getName()) {
		case ENTRY_CLASS_NAME_EVENT:
			event = contextEntry;
			break;
		default:
			// Entry classes without an event label bucket give null without a journal query.
			event =
			(contextEntry.getEntryClass().getLabelNameBucket(
					LABEL_NAME_BUCKET_NAME_EVENT) == null) ? null :
			SdkServiceUtil.getEntryFromEntryTags(
					contextEntry,
					contextEntry.getContext().createCleanJournalRequest(),
					ImmutableSet.of("event"),
					ImmutableSet.of(ENTRY_CLASS_NAME_EVENT)
					);
		}
		return event;
	}

	/**
	 * Given a context entry, attempts to reach an associated
	 * audit finding entry.
	 * @param contextEntry  The context entry.
	 */
	public static final Entry getFinding(Entry contextEntry) {
		Entry finding;
		if (contextEntry == null)
			finding = null;
		else switch (contextEntry.getEntryClass().getName()) {
		case ENTRY_CLASS_NAME_FINDING:
			finding = contextEntry;
			break;
		default:
			// Entry classes without a finding label bucket give null without a journal query.
			finding =
			(contextEntry.getEntryClass().getLabelNameBucket(
					LABEL_NAME_BUCKET_NAME_FINDING) == null) ? null :
			SdkServiceUtil.getEntryFromEntryTags(
					contextEntry,
					contextEntry.getContext().createCleanJournalRequest(),
					ImmutableSet.of(LABEL_NAME_BUCKET_NAME_FINDING),
					ImmutableSet.of(ENTRY_CLASS_NAME_FINDING)
					);
		}
		return finding;
	}


	//*****************************************************************
	//  UTILITIES FOR PROFILE MANAGMENT
	//*****************************************************************

	/** Gets the audit profile of a process that has exactly
	 *  one.
	 */
	public static final Entry getOnlyProcessProfile(Entry process) {
		if (!SdkServiceUtil.checkRequiredEntryClass(process, "tom_process"))
			return null;
		JournalRequest jrequest =
				process.getContext().createCleanJournalRequest();
		// An efficient trick for checking the cardinality of the result set.
		jrequest.setMaxResults(2); 
		EntryIterator profiles =
				SdkServiceUtil.getEntryTaggedEntries(
						process,
						jrequest,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_PROFILE)
						);
		// Zero profiles also gives null, the same as an ambiguous result.
		if (profiles.hasNext()) {
			Entry profile = profiles.next();
			// A second profile makes the answer ambiguous, so null is returned rather than an
			// arbitrary pick.
			if (profiles.hasNext())
				return null;
			return profile;
		}
		return null;
	}

	/**
	 * Gets the audit profiles of a process construed as an index
	 * entry.
	 */
	public static final EntryIterator getProcessProfiles(
			Entry process,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(process, "tom_process"))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		return SdkServiceUtil.getEntryTaggedEntries(process, jrequest,
				ImmutableSet.of(LABEL_NAME_BUCKET_NAME_PROFILE));
	}

	/**
	 * Gets the audit events of a process construed as an index
	 * entry.
	 */
	public static final EntryIterator getProcessEvents(
			Entry process,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(process, "tom_process"))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		return SdkServiceUtil.getEntryTaggedEntries(process, jrequest,
				ImmutableSet.of(LABEL_NAME_BUCKET_NAME_EVENT));
	}

	/**
	 * Gets the audit findings of a process construed as an index
	 * entry.
	 */
	public static final EntryIterator getProcessFindings(Entry process,
			CJournalRequest jrequest) {
		if (!SdkServiceUtil.checkRequiredEntryClass(process, "tom_process"))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		return SdkServiceUtil.getEntryTaggedEntries(process, jrequest,
				ImmutableSet.of(LABEL_NAME_BUCKET_NAME_FINDING));
	}

	/**
	 * Gets the audit follow-up tasks of a process construed as an index
	 * entry.
	 */
	public static final EntryIterator getProcessFollowUps(Entry process,
			CJournalRequest jrequest) {
		if (!SdkServiceUtil.checkRequiredEntryClass(process, "tom_process"))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		// Exclude profiles.
		JournalRequest jreq = jrequest.copy();
		// Profiles are also tagged against the process, so they are filtered out to leave only
		// follow-up entry types.
		SdkServiceUtil.addConjunctionOrSetSearch(
				jreq,
				"NOT f(" + ENTRY_CLASS_NAME_PROFILE+":)"
				);
		return SdkServiceUtil.getEntryTaggedEntries(process, jreq,
				getFollowUpActionIndexEntryTypeNames());
	}

	/**
	 * Gets the audit profiles of a standard construed as an index
	 * entry.
	 */
	public static final EntryIterator getStandardProfiles(Entry standard,
			CJournalRequest jrequest) {
		// A null request fails at once, even when the entry is not a standard.
		Objects.requireNonNull(jrequest, "JournalRequest");
		if (!SdkServiceUtil.checkRequiredEntryClass(standard, "tom_standard"))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		return
				SdkServiceUtil.getReferenceEntries(
						standard, jrequest, "uses", 1,
						ImmutableSet.of(ENTRY_CLASS_NAME_PROFILE));
	}

	/**
	 * Gets the audit follow-up tasks of a standard construed as an index
	 * entry.
	 */
	public static final EntryIterator getStandardFollowUps(Entry standard,
			CJournalRequest jrequest) {
		Objects.requireNonNull(jrequest, "JournalRequest");
		Context context = jrequest.getContext();
		EntryIterator profiles =
				getStandardProfiles(standard, context.createCleanJournalRequest());
		List<EntryIterator> followUpsPerProfile = new ArrayList<>();
		while (profiles.hasNext()) {
			// Each profile gets its own copy so the caller's request is left unchanged.
			JournalRequest useJreq = jrequest.copy();
			// The per-profile queries are unlimited and unsorted. The limit and ordering of the
			// caller's request are applied once, to the concatenated result, by wrapEntryIterator
			// below.
			useJreq.setMaxResults(Integer.MAX_VALUE);
			useJreq.setSortOrder(0);
			followUpsPerProfile.add(
					getProfileFollowUps(
							profiles.next(),
							useJreq
							)
					);
		}
		// Wrapping with the caller's request applies its paging and sort across all profiles
		// together, rather than separately per profile.
		return
				context.getJournal().wrapEntryIterator(
						ConcatenatedEntryIterator.getEntryIterator(
								followUpsPerProfile),
						jrequest
						);
	}

	/**
	 * Gets the audit findings of a standard construed as an index
	 * entry.
	 */
	public static final EntryIterator getStandardFindings(Entry standard,
			CJournalRequest jrequest) {
		Objects.requireNonNull(jrequest, "JournalRequest");
		Context context = jrequest.getContext();
		EntryIterator profiles =
				getStandardProfiles(standard, context.createCleanJournalRequest());
		List<EntryIterator> findingsPerProfile = new ArrayList<>();
		while (profiles.hasNext()) {
			// Same pattern as getStandardFollowUps: an unlimited, unsorted copy for each profile,
			// with the caller's request applied once over the concatenation.
			JournalRequest useJreq = jrequest.copy();
			useJreq.setMaxResults(Integer.MAX_VALUE);
			useJreq.setSortOrder(0);
			findingsPerProfile.add(
					getProfileFindings(
							profiles.next(),
							useJreq
							)
					);
		}
		// The caller's request governs the merged findings of all profiles.
		return
				context.getJournal().wrapEntryIterator(
						ConcatenatedEntryIterator.getEntryIterator(
								findingsPerProfile),
						jrequest
						);
	}

	/** 
	 * Gets the standard entry, if any, associated with a profile
	 * entry.
	 */
	public static final Entry getProfileStandard(Entry profile) {
		if (!SdkServiceUtil.checkRequiredEntryClass(profile, ENTRY_CLASS_NAME_PROFILE))
			return null;
		// Only a single standard is returned, found through the "uses" references at depth 2.
		return
				SdkServiceUtil.getReferenceEntry(
						profile, profile.getContext().createCleanJournalRequest(),
						"uses",
						2,
						ImmutableSet.of("tom_standard")
						);
	}


	/** 
	 * Gets the events of an audit profile entry, or an empty
	 * iterator if the entry is not a profile.
	 */
	public static final EntryIterator getProfileEvents(
			Entry profile,
			CJournalRequest jrequest
			) {
		// Returning an empty iterator that keeps the requested sort order lets callers that merge
		// iterators see a consistent order.
		if (!SdkServiceUtil.checkRequiredEntryClass(profile, ENTRY_CLASS_NAME_PROFILE))
			return
					EntryIterator.EmptyEntryIterator.withSortOrder(
							jrequest.getSortOrder());

		return
				SdkServiceUtil.getEntryTaggedEntries(
						profile,
						jrequest,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_EVENT)
						);
	}
	
	/**
	 * Gets the next scheduled event for a profile and returns it.
	 * 
	 * @param profile  The profile.
	 * @return The next scheduled event, or {@code null} if there are
	 * no scheduled events for the profile.
	 * @throws NullPointerException if {@code profile} is {@code null}.
	 */
	public static final Entry getNextScheduledEventForProfile(Entry profile) {
		JournalRequest jrequest =
				profile.getContext().createCleanJournalRequest();
		// A single result is enough, since only the first incomplete event in sort order 13 is
		// wanted.
		jrequest.setMaxResults(1);
		jrequest.setSortOrder(13);
		// Only incomplete events are considered scheduled; completed ones are ignored.
		SdkServiceUtil.addConjunctionOrSetSearch(
				jrequest, getIncompleteEventFilter());
		EntryIterator iter = getProfileEvents(profile, jrequest);
		if (iter.hasNext())
			 return iter.next();
		return null;
	}

	/**
	 * Gets the set of scheduled events for a profile and returns it.
	 * 
	 * @param profile  The profile.
	 * @return The scheduled events for the profile.
	 * @throws NullPointerException if {@code profile} is {@code null}.
	 */
	public static final EntrySet getScheduledEventsForProfile(Entry profile) {
		JournalRequest jrequest =
				profile.getContext().createCleanJournalRequest();
		// Unlike getNextScheduledEventForProfile, no result limit is set, so every incomplete
		// event is included.
		jrequest.setSortOrder(13);
		SdkServiceUtil.addConjunctionOrSetSearch(
				jrequest, getIncompleteEventFilter());
		// The same request is used for both the set and the query, so the set reports the ordering
		// that was actually used.
		return
				SimpleEntrySet.createInstance(
						jrequest,
						getProfileEvents(profile, jrequest)
						);
	}

	/**
	 * Gets the audit findings of a profile.
	 */
	public static final EntryIterator getProfileFindings(
			Entry profile,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(profile, ENTRY_CLASS_NAME_PROFILE))
			return EntryIterator.EmptyEntryIterator.withSortOrder(
					jrequest.getSortOrder());

		return
				SdkServiceUtil.getEntryTaggedEntries(
						profile,
						jrequest,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_FINDING)
						);
	}

	/**
	 * Gets the audit follow-up tasks of an process audit profile.
	 */
	public static final EntryIterator getProfileFollowUps(
			Entry profile,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(profile, ENTRY_CLASS_NAME_PROFILE))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;

		return
				SdkServiceUtil.getEntryTaggedEntries(
						profile,
						jrequest,
						getFollowUpActionIndexEntryTypeNames()
						);
	}

	//*****************************************************************
	//  UTILITIES FOR EVENT MANAGMENT
	//*****************************************************************

	/**
	 * Gets the audit findings of an event entry.
	 */
	public static final EntryIterator getEventFindings(
			Entry event,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;

		return
				SdkServiceUtil.getEntryTaggedEntries(
						event,
						jrequest,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_FINDING)
						);
	}

	/**
	 * Gets the audit follow-up tasks of an event entry.
	 */
	public static final EntryIterator getEventFollowUps(
			Entry event,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;

		return SdkServiceUtil.getEntryTaggedEntries(
				event,
				jrequest,
				getFollowUpActionIndexEntryTypeNames());
	}

	//*****************************************************************
	//  UTILITIES FOR FINDING MANAGMENT
	//*****************************************************************

	/**
	 * Gets the audit follow-up tasks of an finding entry.
	 */
	public static final EntryIterator getFindingFollowUps(
			Entry finding,
			CJournalRequest jrequest
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(finding, ENTRY_CLASS_NAME_FINDING))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;

		return
				SdkServiceUtil.getEntryTaggedEntries(
						finding,
						jrequest,
						getFollowUpActionIndexEntryTypeNames()
						);
	}


	/********************************************************
	 * UTILITIES FOR EVENT HIERARCHY CHECKING
	 *******************************************************/
	
	public static final boolean hasProfiles(Entry contextEntry) {
		// True only for a process with at least one profile tagged against it.
		if (SdkServiceUtil.checkRequiredEntryClass(contextEntry, "tom_process")
				&&
				SdkServiceUtil.hasEntryTaggedEntries(
						contextEntry, ImmutableSet.of(LABEL_NAME_BUCKET_NAME_PROFILE)
						)
				) {
			return true;
		}
		return false;
	}

	/**
	 * Gets an event in the audit event sequence either next or
	 * previous to another event in the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The requested sequential event, or {@code null} if there
	 * is no such event.
	 */
	public static final Entry getSequentialEvent(Entry eventEntry,
			AuditEventSequenceRelativeRequestMode mode) {
		// Any mode other than PREVIOUS, including later additions, is treated as NEXT.
		switch (mode) {
		case PREVIOUS:
			return getPreviousEvent(eventEntry);
		default:
			return getNextEvent(eventEntry);
		}
	}
	
	/**
	 * Gets the event just previous to another event in the audit event
	 * sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The previous event, or {@code null} if there is no such
	 * event.
	 */
	public static final Entry getPreviousEvent(Entry eventEntry) {
		JournalRequest jrequest =
				eventEntry.getContext().createCleanJournalRequest();
		jrequest.setSortOrder(13);
		return getEventAfter(eventEntry, jrequest);
	}

	/**
	 * Gets the event just next to another event in the audit event
	 * sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The next event, or {@code null} if there is no such
	 * event.
	 */
	public static final Entry getNextEvent(Entry eventEntry) {
		JournalRequest jrequest =
				eventEntry.getContext().createCleanJournalRequest();
		jrequest.setSortOrder(12);
		return getEventAfter(eventEntry, jrequest);
	}

	/**
	 * Determines whether an event in the audit event sequence has
	 * any immediate neighbor in the sequence in the given direction.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The response, {@code false} if there is no such lesser/
	 * greater neighbor.
	 */
	public static final boolean hasSequentialEvent(
			Entry eventEntry,
			AuditEventSequenceRelativeRequestMode mode
			) {
		// Like getSequentialEvent, anything but PREVIOUS means NEXT.
		switch (mode) {
		case PREVIOUS:
			return hasPreviousEvent(eventEntry);
		default:
			return hasNextEvent(eventEntry);
		}
	}

	/**
	 * Determines whether an event in the audit event sequence has
	 * any immediate lesser neighbor in the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The response, {@code false} if there is no such lesser
	 * neighbor.
	 */
	public static final boolean hasPreviousEvent(Entry eventEntry) {
		// This runs the full sequence scan of getEventAfter just to test for existence.
		return getPreviousEvent(eventEntry) != null;
	}

	/**
	 * Determines whether an event in the audit event sequence has
	 * any immediate greater neighbor in the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The response, {@code false} if there is no such greater
	 * neighbor.
	 */
	public static final boolean hasNextEvent(Entry eventEntry) {
		return getNextEvent(eventEntry) != null;
	}

	/**
	 * Gets the last audit event for a given context.
	 */
	public static final Entry getLastEvent(Entry contextEntry) {
		if (contextEntry == null)
			return null;
		// Only events and profiles have a last event; every other class gives null.
		switch (contextEntry.getEntryClass().getName()) {
		case ENTRY_CLASS_NAME_EVENT:
			return getLastEventFromEvent(contextEntry);
		case ENTRY_CLASS_NAME_PROFILE:
			return getLastEventFromProfile(contextEntry);
		default:
		}
		return null;
	}

	/**
	 * Gets the most recent audit event of the profile that an event
	 * belongs to.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return The last event, or {@code null} if there is no such
	 * event.
	 */
	public static final Entry getLastEventFromEvent(Entry eventEntry) {
		JournalRequest jrequest =
				eventEntry.getContext().createCleanJournalRequest();
		jrequest.setSortOrder(13);
		EntryIterator allEvents = getEventsForEvent(eventEntry, jrequest);
		// An event without a single profile label has no sequence, so no last event.
		if (allEvents == null)
			return null;
		if (allEvents.hasNext())
			return allEvents.next();
		return null;
	}

	/**
	 * Gets the most recent audit event in a profile.
	 * 
	 * @param profileEntry  The profile.
	 * @return The last event, or {@code null} if there is no such
	 * event.
	 */
	public static final Entry getLastEventFromProfile(Entry profileEntry) {
		JournalRequest jrequest =
				profileEntry.getContext().createCleanJournalRequest();
		// The profile's event tags are read directly, and the first result in sort order 2 is
		// taken as the last event.
		jrequest.setSortOrder(2);
		EntryIterator allEvents = 
				SdkServiceUtil.getEntryTaggedEntries(profileEntry, jrequest,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_EVENT));
		if (allEvents == null)
			return null;
		if (allEvents.hasNext())
			return allEvents.next();
		return null;
	}


	/**
	 * Gets the set of events neighboring on the reference event
	 * in the given direction, excluding the reference event.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return An entry set containing the events in the requested
	 * direction.
	 */
	public static final EntrySet getEventSequenceSet(Entry eventEntry,
			AuditEventSequenceRelativeRequestMode mode) {
		// Like getSequentialEvent, anything but PREVIOUS means NEXT.
		switch (mode) {
		case PREVIOUS:
			return getPreviousEventSet(eventEntry);
		default:
			return getNextEventSet(eventEntry);
		}
	}

	
	

	/**
	 * Gets the set of audit events previous to another event in
	 * the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return An entry set containing the previous events, or the
	 * empty entry set if there are none.
	 */
	public static final EntrySet getPreviousEventSet(Entry eventEntry) {
		SimpleEntrySet.Builder builder =
				SimpleEntrySet.builder(
						eventEntry.getContext().createCleanJournalRequest()
						);
		// The set is built with a fresh request, so it carries no ordering from the iterator.
		builder.add(getPreviousEvents(eventEntry));
		return builder.build();
	}

	/**
	 * Gets the set of audit events next to another event in
	 * the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return An entry set containing the next events, or the
	 * empty entry set if there are none.
	 */
	public static final EntrySet getNextEventSet(Entry eventEntry) {
		SimpleEntrySet.Builder builder =
				SimpleEntrySet.builder(
						eventEntry.getContext().createCleanJournalRequest()
						);
		builder.add(getNextEvents(eventEntry));
		return builder.build();
	}

	/**
	 * Gets an iterator over the events next to
	 * another event in the audit event sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return An iterator over the subsequent events.
	 */
	public static final EntryIterator getNextEvents(Entry eventEntry) {
		return getEventsInSequence(
				eventEntry, AuditEventSequenceRelativeRequestMode.NEXT);
	}

	/**
	 * Gets an iterator over the events previous to
	 * another event in the audit event sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @return An iterator over the previous events.
	 */
	public static final EntryIterator getPreviousEvents(Entry eventEntry) {
		return getEventsInSequence(
				eventEntry, AuditEventSequenceRelativeRequestMode.PREVIOUS);
	}

	/**
	 * Gets an iterator over the subsequence of events
	 * in the audit event sequence either previous or next to an event in
	 * the sequence.
	 * 
	 * @param eventEntry  The reference entry.
	 * @param seqMode  The sequence direction desired.
	 * @return The subsequence iterator.
	 */
	public static final EntryIterator getEventsInSequence(Entry eventEntry,
			AuditEventSequenceRelativeRequestMode seqMode) {
		// Will be null if the event is not part of a profile.
		JournalRequest jrequest =
				eventEntry.getContext().createCleanJournalRequest();
		// The sort direction comes from the mode, so previous and next subsequences each come back
		// ordered away from or toward the reference event, depending on the mode.
		jrequest.setSortOrder(seqMode.getDefaultSortOrder());
		EntryIterator events =
				getEventsForEvent(eventEntry, jrequest);
		// An event outside any profile yields an empty iterator, never null, unlike
		// getEventsForEvent.
		if (events == null)
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		// Keep only events starting on the requested side of this one.
		UTCDisplayDate date = eventEntry.getStartDate();
		// An event with no start date cannot be placed in the sequence, so all events of the
		// profile are returned unfiltered.
		if (date != null)
			events =
				new FilteringEntryIterator(events,
						new EventStartDateFilter(
								date.getAdjustedDate(),
								!seqMode.subSequenceIsAfterCurrent()
								)
						);

		return events;
	}


	/**
	 * Gets the event that follows the given event among the events of
	 * its profile, in the order of the given request.
	 * 
	 * @param eventEntry  The reference event.
	 * @param jrequest  The request specifying the order.
	 * @return The following event, or {@code null} if there is none.
	 */
	public static final Entry getEventAfter(Entry eventEntry,
			CJournalRequest jrequest) {
		// A null result means the event carries no single profile label, so it belongs to no
		// sequence.
		EntryIterator all = getEventsForEvent(eventEntry, jrequest);
		if (all == null)
			return null;
		TractionId eventId = eventEntry.getTractionId();
		boolean next = false;
		// Walks the whole ordered list and returns the entry that comes right after the one whose
		// id matches eventEntry. The request's sort order therefore decides which neighbour counts
		// as "after". If the reference event is last, or is missing from the list, the result is
		// null.
		while (all.hasNext()) {
			Entry e = all.next();
			// This check comes before the id test so that the entry after the match is returned,
			// not the match itself.
			if (next)
				return e;
			// Ids are compared rather than Entry objects, so a separately loaded copy of the same
			// event still matches.
			if (e.getTractionId().equals(eventId))
				next = true;
		}
		return null;
	}

	public static final EntryIterator getEventsForEvent(Entry eventEntry,
			CJournalRequest jrequest) {

		// The event must carry exactly one profile label for the sequence to be defined. Otherwise
		// the caller gets null, not an empty iterator, and every caller checks for that null.
		LabelName profileLn =
				SdkServiceUtil.getExpectedSingleLabelNameForBucket(
						eventEntry, "audit_profile");

		if (profileLn == null)
			return null;

		// Lists every event tagged with the same profile label, the reference event included, in
		// the order set on jrequest.
		return SdkServiceUtil.getTaggedEntries(jrequest, profileLn,
				ImmutableSet.of(LABEL_NAME_BUCKET_NAME_EVENT));
	}

	/**
	 * Get the process entry from which an event setup form is
	 * being launched, extracting from the form properties.
	 * 
	 * @throws ConfigurationException if form properties or process are missing/erroneous.
	 */
	public static final Entry getProcessFromEventSetupFormPropertiesX(
			Context context,
			GetProperty formProps) throws ConfigurationException {

		// Get the process fqid property, if any
		long processFqid =
				SimpleProperties.loadLong(
						formProps, "tom_process", Long.MIN_VALUE);
		// Long.MIN_VALUE is the sentinel for a missing or unparseable property, so that value
		// itself can never select a process.
		if (processFqid == Long.MIN_VALUE) {
			throw
			new ConfigurationException(
					"A process is required for the audit event setup form.");
		}
		// Convert the fqid.
		TractionId processId =
				context.getSdkFactory().createTractionId(processFqid).getOriginal();
		// Attempt to load the entry from that id.
		Entry process = null;
		try {
			process = context.getJournal().getEntry(
					processId, context.createCleanJournalRequest());
		}
		catch (AuthenticationException
				| DraftNotVisibleException
				| EntryOutOfRangeException unexpected) {
			// Access and range failures become configuration errors that can be shown to the user.
			// Other journal failures are rethrown unchecked.
			throw new ConfigurationException(
					"Failed to load the requested profile.");
		}
		catch (JournalException dalEx) { 
			throw new TractionRuntimeException(dalEx);
		}

		// The loaded entry is checked for its class, since the fqid can refer to any entry.
		if (!"tom_process".equals(process.getEntryClass().getName()))
			throw
			new ConfigurationException(
					"The requested entry, "
							+ process.getTractionId()+", does not appear to be a process.");
		// A process without profiles is rejected, because the setup form needs a profile to pick.
		if (!hasProfiles(process))
			throw
			new ConfigurationException(
					process.getTractionId() + " does not have any audit profiles yet.");
		return process;
	}


	/**
	 * Get the process audit profile from which an event setup form
	 * is being launched, extracting it from the form values.
	 * 
	 * @param context  The database context.
	 * @param formValues  The form values.
	 * @param process  The process the profile must belong to, or {@code null}.
	 * @return The {@code audit event profile entry}.
	 * @throws ConfigurationException if anything is missing/erroneous.
	 */
	public static final Entry getProfileFromEventSetupFormValuesX(
			Context context,
			GetProperty formValues,
			Entry process
			) {
		// Get the profile fqid property, if any
		long profileFqid =
				SimpleProperties.loadLong(formValues,
						EVENT_SETUP_FORM_PROPERTY_NAME_PROFILE, Long.MIN_VALUE);
		// A missing selection produces a user-facing prompt rather than a generic error.
		if (profileFqid == Long.MIN_VALUE) {
			throw
			new ConfigurationException("Please select an audit profile.");
		}
		// Convert the fqid.
		TractionId profileId =
				context.getSdkFactory().createTractionId(profileFqid).getOriginal();
		// Attempt to load the entry from that id.
		Entry profile = null;
		try {
			profile = context.getJournal().getEntry(
					profileId, context.createCleanJournalRequest());
		}
		catch (AuthenticationException
				| DraftNotVisibleException
				| EntryOutOfRangeException unexpected) {
			throw new ConfigurationException(
					"Failed to load the requested audit profile.");
		}
		catch (JournalException dalEx) { 
			throw new TractionRuntimeException(dalEx);
		}

		// Any entry id can come back from the form, so the class is verified before the profile is
		// used.
		if (!ENTRY_CLASS_NAME_PROFILE.equals(profile.getEntryClass().getName()))
			throw
			new ConfigurationException(
					"The requested entry, "
							+ profile.getTractionId()+", does not appear to be an audit profile.");
		// When a process is given, the profile must belong to it, so a profile from another
		// process cannot be submitted. A null process skips this check.
		if (process != null && !process.equals(TomUtil.getProcess(profile))) {
			throw
			new ConfigurationException(
					"The requested audit profile, "
							+ profile.getTractionId()
							+ ", is associated with a process other than "
							+ process.getTractionId() + ".");
		}
		return profile;
	}
	
	
	//*****************************************************************
	//  UTILITIES FOR ACTIVITY CHECKING
	//*****************************************************************
	
	
	/**
	 * Does this audit process have any child profiles? 
	 * 
	 */
	public static final boolean processHasActivity(Entry process) {
		return
				hasProfiles(process);
	}

	/**
	 * Does this audit profile have any child events?
	 * 
	 */
	public static final boolean profileHasActivity(Entry profile) {

		// True only for a profile with at least one tagged event.
		if (
				SdkServiceUtil.checkRequiredEntryClass(profile, ENTRY_CLASS_NAME_PROFILE)
				&&
				SdkServiceUtil.hasEntryTaggedEntries(
						profile,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_EVENT)
						)
				) {
			return true;
		}
		return false;
	}

	/**
	 * Does this audit event have any child findings?
	 */
	public static final boolean eventHasActivity(Entry event) {
		if (
				SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT)
				&&
				SdkServiceUtil.hasEntryTaggedEntries(
						event,
						ImmutableSet.of(LABEL_NAME_BUCKET_NAME_FINDING)
						)
				) {
			return true;
		}
		return false;
	}
	

	/**
	 * Does this audit finding have any child follow-up tasks?
	 */
	public static final boolean findingHasActivity(Entry finding) {
		if (
				SdkServiceUtil.checkRequiredEntryClass(finding, ENTRY_CLASS_NAME_FINDING)
				&&
				SdkServiceUtil.hasEntryTaggedEntries(
						finding,
						getFollowUpActionIndexEntryTypeNames()
						)
				) {
			return true;
		}
		return false;
	}

	
	//************************************************
	//  UTILITIES FOR EXTRACTING PROPERTIES
	//************************************************
	
	/**
	 * 
	 * User property.
	 * When performing an audit, this property may indicate the
	 * auditors in attendance.
	 * @return The set of auditors who attended the event.
	 */
	public static final Set<User> getAuditors(Entry event) {
		if (!SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT))
			return ImmutableSet.of();
		// Non-event entries give an empty immutable set, never null.
		return EntryPropertyUserSetTag.getUsersFromEntryProperty(
				event, ENTRY_PROPERTY_NAME_AUDITOR
				);
	}

	/**
	 * 
	 * User property.
	 * When performing an audit, this property may indicate the
	 * co-auditors in attendance.
	 * @return The set of co-auditors who attended the event.
	 */
	public static final Set<User> getCoAuditors(Entry event) {
		if (!SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT))
			return ImmutableSet.of();
		return EntryPropertyUserSetTag.getUsersFromEntryProperty(
				event, ENTRY_PROPERTY_NAME_COAUDITOR
				);
	}

	/**
	 * 
	 * User property.
	 * When performing an audit, this property may indicate the
	 * auditees in attendance.
	 * @return The set of auditees who attended the event.
	 */
	public static final Set<User> getAuditees(Entry event) {
		if (!SdkServiceUtil.checkRequiredEntryClass(event, ENTRY_CLASS_NAME_EVENT))
			return ImmutableSet.of();
		return EntryPropertyUserSetTag.getUsersFromEntryProperty(
				event, ENTRY_PROPERTY_NAME_AUDITEE
				);
	}


	//************************************
	//  UTILITIES FOR DATE MANAGMENT
	//************************************

	/** 
	 * Suggests a "next start date" for an audit profile based upon
	 * the start date of its last audit event.
	 * 
	 * @return  The default next start date, or {@code null} if none
	 * could be determined.
	 */
	public static final UTCDisplayDate getDefaultNextStartDateForProfile(
			Entry profile
			) {
		// getLastEvent returns null for anything that is neither a profile nor an event, so a
		// non-profile gives null here.
		Entry lastEvent = getLastEvent(profile);
		if (lastEvent == null)
			return null;
		UTCDisplayDate lastStart = lastEvent.getStartDate();
		if (lastStart == null)
			return null;
		// The profile is passed on, so the interval is read from the profile while the base date
		// comes from its latest event.
		return getDefaultNextStartDateForProfile(profile, lastStart);
	}

	/**
	 * Indicates whether an audit profile is recurring.
	 * A profile is recurring if and only if it has the
	 * required recurrence attributes.
	 * 
	 * @param profile  The profile entry.
	 * @return The response.
	 */
	public static final boolean profileIsRecurring(Entry profile) {
		GetProperty props = profile.getProperties();
		int amount =
				props.getIntProperty("audit_profile_default_interval_amount", -1);
		// Zero, a negative value or a missing amount (default -1) all mean the profile does not
		// recur, whatever the units.
		if (amount <= 0)
			return false;
		String units =
				StringUtils.defaultString(
						props.getProperty("audit_profile_default_interval_units")
						).trim();
		// Units must be exactly one of these lowercase letters after trimming; any other value
		// means not recurring. This must stay in step with the switch in
		// getDefaultNextStartDateForProfile.
		switch(units) {
		case "d":
		case "w":
		case "m":
		case "y":
			return true;
		default:
			return false;
		}
	}

	/** 
	 * Suggests a "next start date" for an audit profile based upon
	 * a previous start date and the profile's recurrence interval.
	 * 
	 * @param profile The profile from which to get a derived recurring next
	 * audit date.
	 * @param lastEventStart  The previous reference start date.
	 * @return  The default next start date, which may be {@code null}
	 *          if no default next start date could be determined.
	 */
	public static final UTCDisplayDate getDefaultNextStartDateForProfile(
			Entry profile,
			UTCDisplayDate lastEventStart
			) {
		if (lastEventStart == null)
			return null;
		
		// Find recurence interval specifier if there is one.
		// If there isn't, there is no default.
		GetProperty props = profile.getProperties();
		int amount =
				props.getIntProperty(
						"audit_profile_default_interval_amount", -1);
		// Same rule as profileIsRecurring: an amount of zero or less gives no default date.
		if (amount <= 0)
			return null;
		
		// The interval is added to the adjusted calendar of the last start. For example, amount 3
		// with units "m" turns 31 January into 30 April or 1 May? No: Calendar clamps the day, so
		// 31 January plus 1 month gives 28 or 29 February.
		Calendar newStartCal = lastEventStart.getAdjustedCalendar();

		String units =
				StringUtils.defaultString(
						props.getProperty("audit_profile_default_interval_units")
						).trim();
		switch(units) {
		case "d":
			newStartCal.add(Calendar.DAY_OF_YEAR, amount);
			break;
		case "w":
			newStartCal.add(Calendar.WEEK_OF_YEAR, amount);
			break;
		case "m":
			newStartCal.add(Calendar.MONTH, amount);
			break;
		case "y":
			newStartCal.add(Calendar.YEAR, amount);
			break;
		default:
			// Unknown units give no default date rather than reusing the last start unchanged.
			newStartCal = null;
		}
		if (newStartCal == null)
			return null;
		
		// The result keeps the date type and all-day flag of the previous start, so only the point
		// in time moves.
		return
				SimplestUTCDisplayDate.createInstance(
						lastEventStart.getType(),
						newStartCal.getTime(),
						lastEventStart.isAllDay()
						);
	}

	//************************************
	//  UTILITIES FOR TEMPLATE MANAGMENT
	//************************************


	/**
	 * Gets the audit event template corresponding to an audit
	 * profile.
	 * 
	 * @param profile  The profile entry.
	 * @return The associated event template or {@code null}.
	 */
	public static final TractionId getEventTemplate(
			Entry profile
			) {
		if (
				!SdkServiceUtil.checkRequiredEntryClass(
						profile, ENTRY_CLASS_NAME_PROFILE)) {
			return null;
		}
		ReferenceBucket bucket =
				profile.getEntryClass().getReferenceBucket(
						REFERENCE_BUCKET_NAME_AUDIT_PROFILE_EVENT_TEMPLATE
						);
		// A class without the template reference bucket has no event template.
		if (bucket == null)
			return null;
		ReferenceIterator templates =
				bucket.getMatchingReferences(profile);
		// Only the first matching template reference is returned.
		if (templates.hasNext())
			return templates.next().getTractionId();
		return null;
	}


	/**
	 * 
	 * Gets the first associated finding template id in the
	 * finding template reference bucket, or the project's default
	 * finding template.
	 * 
	 * @param context  The database context.
	 * @param contextEntry  The context entry.
	 * @param project  The project for the default template.
	 * @return The associated {@code finding template}.
	 */
	public static final TractionId getFindingTemplate(
			Context context,
			Entry contextEntry,
			Project project
			) {

		// Without a reachable profile, the project default is used. The reference bucket is read
		// from the profile, not from the context entry.
		Entry profile = getProfile(contextEntry);
		if (profile == null)
			return getDefaultFindingTemplate(context, project);
		ReferenceBucket bucket =
				profile.getEntryClass().getReferenceBucket(
						REFERENCE_BUCKET_NAME_AUDIT_PROFILE_FINDING_TEMPLATE
						);
		if (bucket == null)
			return getDefaultFindingTemplate(context, project);
		ReferenceIterator templates =
				bucket.getMatchingReferences(profile);
		// Only the first matching reference is used when several are present.
		if (templates.hasNext())
			return templates.next().getTractionId();
		return getDefaultFindingTemplate(context, project);
	}

	/**
	 * 
	 * Gets the default audit finding template for the context project.
	 */
	public static final TractionId getDefaultFindingTemplate(
			Context context,   
			Project project
			) {
		return
				TomUtil.getPerProjectTemplateId(
						context,
						project,
						PROJECT_PROP_NAMESPACE_AUDIT_PROFILE_FINDING_TEMPLATE
						);
	}

	/** 
	 * Gets the status of an audit profile with respect
	 * to the next audit event scheduled to occur in the future.
	 * This is the next scheduled event if scheduled or the next default
	 * audit event date if the profile is recurring.
	 * 
	 * @param profile The profile from which to get a next/recurring
	 * audit event.
	 */
	public static final ProfileNextEventStatus getProfileNextEventStatus(
			Entry profile
			) {
		if (!SdkServiceUtil.checkRequiredEntryClass(
				profile, ENTRY_CLASS_NAME_PROFILE))
			return ProfileNextEventStatus.NOT_PROFILE;
		// Only incomplete events count as scheduled, through the filter in
		// getNextScheduledEventForProfile.
		Entry nextEvent =
		getNextScheduledEventForProfile(profile);
		UTCDisplayDate defaultNextDate =
		getDefaultNextStartDateForProfile(profile);
		// A non-null default next date means the profile recurs and has at least one event with a
		// start date. A recurring profile with no dated event therefore falls through to the
		// non-repeating statuses.
		if (defaultNextDate != null) {
			if (nextEvent != null)
				return ProfileNextEventStatus.REPEATING_SCHEDULED;
			// Strictly after today counts as not yet due. A default date equal to today's date is
			// already overdue.
			if (defaultNextDate.getAdjustedDate().after(
					profile.getContext().getTodaysDate()))
				return ProfileNextEventStatus.REPEATING_UNSCHEDULED;
			return ProfileNextEventStatus.REPEATING_OVERDUE;
		}
		if (nextEvent == null)
			return ProfileNextEventStatus.NON_REPEATING_UNSCHEDULED;
		return ProfileNextEventStatus.NON_REPEATING_SCHEDULED;
	}

	/**
	 * 
	 * Gets any standard entry implied by the audit profile of an
	 * event or finding entry.
	 * 
	 * @param prevEntry The event or finding to operate upon.
	 * @param jrequest  The request to use.
	 * @return The standard entry, if any.
	 */
	public static final Entry getStandardEntry(
			Entry prevEntry,
			CJournalRequest jrequest
			) {
		return
				TomUtil.getStandardEntry(
						getProfile(prevEntry),
						jrequest
						);
	}
	
	/**
	 * Returns all follow-ups of all types on an entry.
	 * 
	 * @param entry   The entry
	 * @param jrequest   Search parameters
	 * @return An iterator over the follow-ups of the entry
	 */
	public static final EntryIterator getFollowUps(Entry entry, CJournalRequest jrequest) {
		// A null entry still gives an empty iterator carrying the requested sort order, so callers
		// need no null check.
		if (entry == null)
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		
		EntryIterator iter;
		switch (entry.getEntryClass().getName()) {
		case ENTRY_CLASS_NAME_EVENT:
			iter = getEventFollowUps(entry, jrequest);
			break;
		case ENTRY_CLASS_NAME_FINDING:
			iter = getFindingFollowUps(entry, jrequest);
			break;
		case "tom_process":
			iter = getProcessFollowUps(entry, jrequest);
			break;
		case "tom_standard":
			iter = getStandardFollowUps(entry, jrequest);
			break;
		case ENTRY_CLASS_NAME_PROFILE:
			iter = getProfileFollowUps(entry, jrequest);
			break;
		default:
			// Entry classes outside the audit hierarchy have no follow-ups.
			iter = EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
		
		return iter;
	}
	
	/**
	 * Returns all findings for an entry.
	 * 
	 * @param entry   The entry
	 * @param jrequest   Search parameters
	 * @return An iterator over the findings of the entry
	 */
	public static final EntryIterator getFindings(Entry entry, CJournalRequest jrequest) {
		if (entry == null)
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		
		EntryIterator iter;
		switch (entry.getEntryClass().getName()) {
		case ENTRY_CLASS_NAME_EVENT:
			iter = getEventFindings(entry, jrequest);
			break;
		case "tom_process":
			iter = getProcessFindings(entry, jrequest);
			break;
		case ENTRY_CLASS_NAME_PROFILE:
			iter = getProfileFindings(entry, jrequest);
			break;
		case "tom_standard":
			iter = getStandardFindings(entry, jrequest);
			break;
		default:
			// Entry classes outside the audit hierarchy have no findings.
			iter = EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
		
		return iter;
	}
	
	
	/**
	 * Gets the completed event as well as the findings and follow-up
	 * action tasks belonging to it, when this audit is being submitted
	 * for approval.
	 */
	public static final EntryIterator getAllEntriesForApproval(Entry audit) {
		if (!SdkServiceUtil.checkRequiredEntryClass(
				audit, ENTRY_CLASS_NAME_EVENT))
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		
		List<EntryIterator> all = new ArrayList<>();
		
		// The event itself comes first, followed by its findings and then its follow-ups.
		all.add(
				CollectionEntryIterator.getSingletonOrEmptyInstance(audit));
		all.add(
				getEventFindings(audit, audit.getContext().createCleanJournalRequest()));
		all.add(
				getEventFollowUps(audit, audit.getContext().createCleanJournalRequest()));
		return ConcatenatedEntryIterator.getEntryIterator(all);
	}
	
	/**
	 * For approval tasks that are assigned when the approval is requested.
	 * 
	 * @param event  The event entry.
	 * @return The proposed due date for the approval task.
	 */
	public static final UTCDisplayDate getDefaultApprovalRequestDueDate(Entry event) {
		if (!SdkServiceUtil.checkRequiredEntryClass(
				event, ENTRY_CLASS_NAME_EVENT))
			return null;
		
		Date completed = event.getDateCompleted();
		if (completed == null)
			return null;
		
		// The completion moment is reduced to its day in GMT before days are added. For example,
		// completion on the 10th with the default 7 gives an all-day due date on the 17th.
		Calendar dayGmt = DateFormats.getGregorianCalendarForDayInGMT(completed);
		int ndays =
				getDefaultDaysFromAuditCompletionToApprovalDueDate(
						event.getContext(),
						event.getContainingProject()
						);
		dayGmt.add(Calendar.DAY_OF_YEAR, ndays);
		return
				SimplestUTCDisplayDate.createInstance(
						Entry.STANDARD_DATE_DUE,
						dayGmt.getTime(),
						true
						);
	}
	
	/**
	 * Gets the number of days from an audit's completion to its approval
	 * due date, taken from the project settings (at least 1).
	 */
	public static final int getDefaultDaysFromAuditCompletionToApprovalDueDate(
			Context context,
			Project project
			) {
		ProjectSettings settings;
		// A missing or invalid project falls back to the journal-wide default settings.
		if (project != null && project.isValid()) {
			settings = project.getSettings();
		} else {
			settings =
					context.getJournal().getJournalProperties().getDefaultProjectSettings();
		}
		// The setting defaults to 7 days and is raised to at least 1, so zero or negative settings
		// still give a due date after completion.
		return
				Math.max(
						settings.getIntProperty(
								PROJECT_PROP_NAME_AUDIT_DAYS_COMPLETION_TO_APPROVAL_DUE_DEFAULT,
								7
								),
						1
						);
	}
	
	//********************************************************************
	//  UTILITIES FOR PROFILE TEMPLATE MANAGMENT
	//********************************************************************
	
	/**
	 * Gets the per-project profile template for a given
	 * project.
	 */
	public static final TractionId getProfileTemplate(Context context, Project project) {
		return
				TomUtil.getPerProjectTemplateId(
						context,
						project,
						PROJECT_PROP_NAMESPACE_AUDIT_PROFILE_TEMPLATE
						);
	}

	//********************************************************************
	//  UTILITIES FOR JOURNAL SEARCH
	//********************************************************************
	
	/**
	 * Gets the filter expression to search for incomplete events.
	 */
	public static final String getIncompleteEventFilter() {
		// The same incomplete-event filter is used for both the next-event and the scheduled-event
		// queries.
		return
				SearchExpressionBuilder.getFilterExpression(
						"event_incomplete",
						true
						);
	}
}
