/*
 * Defines the shared names for RFC task and response entries (entry classes, label name buckets,
 * entry fields, properties and the relates verb) and the helpers built on them. Tasks are linked
 * by the relates verb. getRootRelatedTask follows those links to the end of a chain, and
 * getRelatedTasks gathers that root plus the tasks that reference it. Project sets are read from a
 * journal property and split into all valid projects and those the current user may author in.
 * They are cached in the context's shared data, so later lookups reuse them. Bucket and entry
 * field lookups go to the server configuration on every call.
 */
package com.valbetia.grsprfctracker;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Various static constants etc for the RFC Tracker feature.
 *
 */
public final class RFCTrackerUtil {

	public static final String ENTRY_CLASS_NAME_RFC_TASK = "rfc_task";
	public static final String ENTRY_CLASS_NAME_RFC_RESPONSE = "rfc_response";

	/**
	 * Index entry type names reuse the entry class names, so a class and its index type always
	 * share one string.
	 */
	public static final String INDEX_ENTRY_TYPE_NAME_RFC_TASK = ENTRY_CLASS_NAME_RFC_TASK;
	public static final String INDEX_ENTRY_TYPE_NAME_RFC_RESPONSE = ENTRY_CLASS_NAME_RFC_RESPONSE;

	public static final String LABEL_NAME_BUCKET_NAME_REQUESTER = "rfc_requester";
	public static final String LABEL_NAME_BUCKET_NAME_SUBMISSION_RECIPIENTS = "rfc_submission_recipients";
	public static final String LABEL_NAME_BUCKET_NAME_SUBJECT = "rfc_subject";
	public static final String LABEL_NAME_BUCKET_NAME_COUNTRY = "rfc_country";
	public static final String LABEL_NAME_BUCKET_NAME_REGION = "rfc_region";
	public static final String LABEL_NAME_BUCKET_SUBMISSION_STATUS = "rfc_submission_status";
	public static final String LABEL_NAME_BUCKET_NAME_REQUESTED_CATEGORY = "rfc_requested_category";
	public static final String LABEL_NAME_BUCKET_NAME_SUBMITTED_CATEGORY = "rfc_submitted_category";
	
	public static final String ENTRY_FIELD_NAME_REQUESTER = "rfc_requester";
	public static final String ENTRY_FIELD_NAME_REGION = "rfc_region";
	public static final String ENTRY_FIELD_NAME_COUNTRY = "rfc_country";
	public static final String ENTRY_FIELD_NAME_SUBJECT = "rfc_subject";
	public static final String ENTRY_FIELD_NAME_BUCKET_SUBMISSION_STATUS = "rfc_submission_status";
	/**
	 * These derive as "rfc_task_fields" and "rfc_response_fields".
	 */
	public static final String PSEUDO_ENTRY_FIELD_NAME_RFC_TASK_SEARCH_FILTER_FIELDS = INDEX_ENTRY_TYPE_NAME_RFC_TASK + "_fields";
	public static final String PSEUDO_ENTRY_FIELD_NAME_RFC_RESPONSE_SEARCH_FILTER_FIELDS = INDEX_ENTRY_TYPE_NAME_RFC_RESPONSE + "_fields";
	public static final String RESPONSE_ENTRY_FIELD_NAME_RESPONSE_TARGET = "rfc_response_target";
	public static final String RESPONSE_ENTRY_FIELD_NAME_TASK_RELATED = "rfc_task_related";
	public static final String ENTRY_FIELD_NAME_GRSP_LEAD = "rfc_grsp_lead";
	public static final String ENTRY_FIELD_NAME_TOPIC_LEAD = "rfc_topic_lead";
	
	/**
	 * Property names reuse the lead field names, so a lead's field and property keys are the same
	 * string.
	 */
	public static final String ENTRY_PROPERTY_NAME_GRSP_LEAD = ENTRY_FIELD_NAME_GRSP_LEAD;
	public static final String ENTRY_PROPERTY_NAME_TOPIC_LEAD = ENTRY_FIELD_NAME_TOPIC_LEAD;
	public static final String ENTRY_PROPERTY_NAME_REFERENCE = "rfc_reference";

	public static final String VERB_NAME_RFC_TASK_RELATES = "rfc_relates";

	/**
	 * Names the journal property holding the RFC project ids that createRFCProjects parses.
	 */
	private static final String JOURNAL_PROP_NAME_RFC_PROJECTS = "rfc_projects";
	
	/**
	 * Derives as "rfc_task_search_filters"; the source name below uses the same string.
	 */
	public static final String FORM_FACTORY_NAME_RFC_TASK_SEARCH_FILTERS = INDEX_ENTRY_TYPE_NAME_RFC_TASK + "_search_filters";
	public static final String SOURCE_NAME_RFC_TASK_SEARCH_FILTERS = FORM_FACTORY_NAME_RFC_TASK_SEARCH_FILTERS;
	public static final String LABEL_NAME_BUCKET_COUNTRY_DISPLAY_NAME = "Country";
	public static final String LABEL_NAME_BUCKET_COUNTRY_PREFIX = "country:";
	public static final String LABEL_NAME_BUCKET_REGION_DISPLAY_NAME = "Region";
	public static final String LABEL_NAME_BUCKET_REGION_PREFIX = "region:";

	/**
	 * Follows the first "relates" reference, sort order 1, repeatedly until a task has none, and
	 * returns that last task. Returns null for null input or non-task entries. A cycle among
	 * references would never end this loop.
	 */
	public static final Entry getRootRelatedTask(Entry entry) {
		if ((entry == null) || !ENTRY_CLASS_NAME_RFC_TASK.equals(entry.getEntryClass().getName())) {
			return null;
		}
		// One clean request with sort order 1 is built once and reused for every hop of the walk.
		JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
		jrequest.setSortOrder(1);
		Entry lastEntry;
		do {
			// lastEntry holds the last non-null task, so it can be returned once entry becomes
			// null at the end of the chain.
			lastEntry = entry;
			// Only entries of class rfc_task come back, so a relates reference to any other class
			// is not followed.
			EntryIterator iter = SdkServiceUtil.getReferenceEntries(
					entry,
					jrequest,
					VERB_NAME_RFC_TASK_RELATES,
					2,
					ImmutableSet.of(ENTRY_CLASS_NAME_RFC_TASK));
			// Only the first result is taken, so when a task relates to several tasks, the sort
			// order decides which one is followed.
			if (iter.hasNext()) {
				entry = iter.next();
			} else {
				entry = null;
			}
		} while (entry != null);
		return lastEntry;
	}

	/**
	 * Collects the root plus every task the root relates to, leaving out the entry itself. An
	 * empty iterator comes back when the entry is not an RFC task.
	 */
	public static final EntryIterator getRelatedTasks(Entry entry, CJournalRequest jrequest) {
		Entry rootRfcTask = getRootRelatedTask(entry);
		if (rootRfcTask == null) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		List<TractionId> relatedRfcTaskIds = new ArrayList<>();
		// entry is non-null here, because a non-null root means entry was an RFC task.
		TractionId entryId = entry.getTractionId();
		TractionId rootRfcTaskId = rootRfcTask.getTractionId();
		// If entry is itself the root, the root is left out. For example, with B relating to A and
		// the call made for B, the root is A, so A is added and B is skipped when it appears among
		// A's references.
		if (!entryId.equals(rootRfcTaskId)) {
			relatedRfcTaskIds.add(rootRfcTaskId);
		}
		// Only tasks that reference the root directly are listed; a task that relates to a
		// non-root member of the chain is not reached.
		ReferenceIterator relatedRfcTaskIter = rootRfcTask.getReferences().getReferences(VERB_NAME_RFC_TASK_RELATES, Reference.DIRECTION_INCOMING);
		while (relatedRfcTaskIter.hasNext()) {
			TractionId id = relatedRfcTaskIter.next().getTractionId();
			if (!entryId.equals(id)) {
				relatedRfcTaskIds.add(id);
			}
		}
		// The ids are resolved in one call using the caller's request, so its context and settings
		// govern the fetch.
		return jrequest.getContext().getJournal().getEntries(relatedRfcTaskIds, jrequest);
	}

	/**
	 * Project sets are computed once per context's shared data and reused for later calls.
	 */
	public static final Set<Project> getRFCProjects(Context context) {
		return getRFCProjectsImpl(context).projects;
	}
	
	public static final boolean isRFCProject(Context context, Project project) {
		// Membership depends on Project equality against the cached set, so no property parsing
		// happens after the first call.
		return getRFCProjects(context).contains(project);
	}

	public static final Set<Project> getRFCPostProjects(Context context) {
		return getRFCProjectsImpl(context).postProjects;
	}

	/**
	 * Throws ConfigurationException rather than returning null when the bucket is not configured.
	 */
	public static final LabelNameBucket getRequesterBucket() {
		// The field name constant is the same string as the requester bucket name,
		// "rfc_requester", so either would find the bucket.
		LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(ENTRY_FIELD_NAME_REQUESTER);
		if (bucket == null) {
			throw new ConfigurationException("Can't find " + ENTRY_FIELD_NAME_REQUESTER + " label name bucket.");
		}
		return bucket;
	}

	public static final LabelNameBucket getRegionBucket() {
		// The region field and bucket names are also the same string, "rfc_region".
		LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(ENTRY_FIELD_NAME_REGION);
		if (bucket == null) {
			throw new ConfigurationException("Can't find " + ENTRY_FIELD_NAME_REGION + " label name bucket.");
		}
		return bucket;
	}
	
	public static final EntryField getGRSPLeadEntryField() {
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(ENTRY_FIELD_NAME_GRSP_LEAD);
	}

	public static final EntryField getTopicLeadEntryField() {
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(ENTRY_FIELD_NAME_TOPIC_LEAD);
	}
	
	/**
	 * Holds an immutable pair of project sets so that one shared data entry can carry both sets.
	 */
	private static final class RFCProjectSet {
		private RFCProjectSet(ImmutableSet<Project> projects, ImmutableSet<Project> postProjects) {
			this.projects = projects;
			this.postProjects = postProjects;
		}
		// must be pure, or otherwise make safe, as it'll be cached in SharedData.
		public final ImmutableSet<Project> projects;
		/**
		 * Always a subset of projects, built by filtering that set.
		 */
		public final ImmutableSet<Project> postProjects;
	}
	
	private static final RFCProjectSet getRFCProjectsImpl(Context context) {
		// The supplier runs only when the key is absent. The cached post projects therefore
		// reflect the security manager of whichever context first filled the entry.
		return context.getSharedData().getOrCreateAndPut("__rfc_tracker_projects", RFCProjectSet.class, // unique name to avoid SharedData conflicts
				() -> createRFCProjects(context));
	}
	
	/**
	 * Project ids come from the journal's rfc_projects property; invalid projects are dropped, and
	 * post projects are the subset the current user may author in.
	 */
	private static final RFCProjectSet createRFCProjects(Context context) {
		ImmutableSet.Builder<Project> projsBuilder = ImmutableSet.builder();
		// Each property string is converted to an int and turned into a project, and invalid
		// projects are dropped. The ImmutableSet builder ignores a repeated project while keeping
		// first insertion order.
		SimpleProperties.loadSet(context.getJournal().getJournalProperties(), JOURNAL_PROP_NAME_RFC_PROJECTS).stream()
		.mapToInt(NativeTypeConversion.STRING2INT)
		.mapToObj(context.getSdkFactory()::createProject)
		.filter(Project::isValid)
		.forEach(projsBuilder::add);
		ImmutableSet<Project> projs = projsBuilder.build();
		ImmutableSet.Builder<Project> postProjsBuilder = ImmutableSet.builder();
		// checkAuthorQ is asked once per valid project; a project that fails is kept in projects
		// but left out of post projects.
		projs.stream()
		.filter(
				project -> context.getSecurityManager().checkAuthorQ(project))
		.forEach(
				postProjsBuilder::add);
		return new RFCProjectSet(projs, postProjsBuilder.build());
	}
}
