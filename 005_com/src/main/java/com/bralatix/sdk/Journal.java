package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// OVERVIEW
//
// The methods in the journal interface roughly correspond to the set of views a user can retrieve
// from the server. The journal request passed to each method carries the parameters which control
// and tune the request.

public interface Journal
{

	/// <summary>
	/// This option indicates that statistics for projects or labels with no activity
	/// (e.g. no history records, zero comments for labels) should be included.
	/// This option applies to getProjectUsage() and getLabelUsage() variants.
	/// </summary>
	int USAGE_INCLUDE_ZERO_ACTIVITY = 0x01;

	/// <summary>
	/// This option indicates that statistics for projects or labels should be sorted by
	/// activity in descending order.
	/// This option applies to getProjectUsage() and getLabelUsage() variants.
	/// </summary>
	int USAGE_SORT_BY_ACTIVITY = 0x02;

	/// <summary>
	/// This option indicates that activity for the project or labels set will be displayed
	/// relative to that of the project or label with the highest activity so they can be
	/// shown by relative magnitude.
	/// This option applies only to getProjectUsage().
	/// </summary>
	int USAGE_COLLECT_RELATIVE_MAGNITUDE = 0x04;

	/// <summary>
	/// This option indicates that inactive label names should be included in the usage set.
	/// This option applies only to getLabelUsage().
	/// </summary>
	int USAGE_INCLUDE_INACTIVE_LABELS = 0x08;

	/** Icon representing an invalid Icon URL. */
	public static final Icon NO_ICON_FOR_CONTENT_URL = new SimpleIcon(
			new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT));

	/** Icon representing an invalid Icon URL. */
	public static final Icon NO_ICON_FOR_OTHER_URL = new SimpleIcon(
			new IconFile.InvalidIconFile(Icon.ImageResourceType.OTHER));

	String getName();

	/**
	 * Passes null as the search result, so the three-argument overload must accept a null
	 * searchResult.
	 */
	default Document getDocument(String documentId, CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException
	{
		return getDocument(documentId, jrequest, null);
	}

	/**
	 * Receives a null searchResult whenever it is reached through the two-argument default above.
	 */
	Document getDocument(String name, CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException,
			DocumentLoadFailedException;

	Entry getEntry(TractionId id, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	Entry getEntry(TractionId id, CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException, JournalException;

	Entry getEntry(TractionId id, CJournalRequest jrequest, Map<String, String> searchFeatures) throws AuthenticationException, JournalException;

	Entry getExactEntry(TractionId id, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	Entry getEntry(String ext, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	Entry getEntry(Reference ref, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	Entry getExactEntry(Reference ref, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	EntryIterator getHistory(TractionId id, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	EntryIterator getEntries(CJournalRequest jrequest);

	EntryIterator getEntries(TractionId[] ids, CJournalRequest jrequest);

	EntryIterator getExactEntries(TractionId[] ids, CJournalRequest jrequest);

	EntryIterator getLabeledEntries(LabelName actualName, CJournalRequest jrequest);

	EntryIterator getLabeledEntries(LabelName[] actualNames, CJournalRequest jrequest);

	EntryIterator getLabelChangedEntries(LabelName[] label, int mode, CJournalRequest jrequest);

	EntryIterator getEntriesWithSections(CJournalRequest jrequest) throws SearchFailedException;

	EntryIterator getProjectRoots(Project project, CJournalRequest jrequest);

	EntryIterator getTemplates(CJournalRequest jrequest, EntryClass entryClass);

	/**
	 * The flags are a bitwise OR of the USAGE_* constants. Each constant is a distinct bit, so
	 * they combine freely. For example, USAGE_INCLUDE_ZERO_ACTIVITY | USAGE_SORT_BY_ACTIVITY is
	 * 0x03 and asks for idle labels as well, sorted by activity.
	 */
	LabelUsageIterator getLabelUsage(CJournalRequest jrequest, int flags);

	/**
	 * @param labelNames exact label names to use (as a specific request), if null or empty use any (as an
	 *                   exclusion request)
	 */
	LabelUsageIterator getLabelUsage(LabelName[] labelNames, CJournalRequest jrequest, int flags);

	/**
	 * Takes the same USAGE_* bits as the other label usage variants.
	 * USAGE_COLLECT_RELATIVE_MAGNITUDE is documented as applying only to getProjectUsage().
	 */
	LabelUsageIterator getLabelUsage(LabelGroup group, CJournalRequest jrequest, int flags);

	GlobalLabelUsageIterator getLabelUsage(CJournalRequest jrequest, Project[] relevantProjects, String preprocessedSearch, int flags);

	/**
	 * Takes the same USAGE_* bits. For example, 0x05 (USAGE_INCLUDE_ZERO_ACTIVITY |
	 * USAGE_COLLECT_RELATIVE_MAGNITUDE) includes idle projects and scales activity against the
	 * busiest one. USAGE_INCLUDE_INACTIVE_LABELS is documented for labels only.
	 */
	ProjectUsageIterator getProjectUsage(CJournalRequest jrequest, int flags);

	/*
	 * the jrequest label name and volume is ignored. A separate activity query is executed for each label name. The
	 * activity is obtained using the targetDate and range of the jrequest.
	 */
	LabelActivityIterator getLabelActivity(CJournalRequest request, int optionFlags);

	LabelActivityIterator getLabelActivity(LabelName[] names, CJournalRequest request, int optionFlags);

	LabelActivityIterator getLabelActivity(LabelGroup group, CJournalRequest request, int optionFlags);

	JournalProperties getJournalProperties();

	// return a set of LabelNames that represent the labels used in the journal
	LabelNameSet getLabels();

	// return a set of projects that represent the subscription of the context
	ProjectSet getProjects(Context context);

	// return a set of users that represent the normal users of Traction — that is, without any
	// system-level user
	// accounts.
	UserSet getUsers(Context context);

	/**
	 * Returns the set of administrative users of the system.
	 */
	@Beta
	UserSet getAdminUsers(Context context);

	Date getFirstEntryDate();

	Date getLastEntryDate();

	Attachment getAttachment(TractionId id, CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException;

	Attachment getAttachment(TractionId id, CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException;

	EntryIterator getUpdated(CJournalRequest jrequest);

	EntryIterator getActiveThreads(CJournalRequest jrequest);

	EntryIterator getPublished(CJournalRequest jrequest);

	EntryIterator getUnpublished(CJournalRequest jrequest);

	EntryIterator getRejected(CJournalRequest jrequest);

	EntryIterator getUnrejected(CJournalRequest jrequest);

	EntryIterator getLocked(CJournalRequest jrequest);

	EntryIterator getUnlocked(CJournalRequest jrequest);

	PageName getPageName(Project project, String pageName, CJournalRequest jrequest);

	PageName getPageName(long pageNameId, CJournalRequest jrequest);

	PageNameOperationIterator getPageNameHistory(PageName pageName, CJournalRequest jrequest) throws AuthenticationException;

	PageNameOperationIterator getPageNameIdHistory(PageName pageName, CJournalRequest jrequest) throws AuthenticationException;

	AddPageNameIterator getAddedPageOperations(CJournalRequest jrequest);

	RenamePageNameIterator getRenamedPageOperations(CJournalRequest jrequest);

	RemovePageNameIterator getRemovedPageOperations(CJournalRequest jrequest);

	PageNameOperationIterator getAllPageOperations(CJournalRequest jrequest);

	PageNameIterator getAllPageNames(CJournalRequest jrequest);

	PageNameIterator getAssignedPageNames(CJournalRequest jrequest);

	PageNameIterator getUnassignedPageNames(CJournalRequest jrequest);

	PageNameIterator getOrphanedPageNames(CJournalRequest jrequest);

	PageNameIterator findPageNames(CJournalRequest jrequest, String text, int limit, boolean byProject, boolean printResults);

	EntryIterator getReferencesToPageName(PageName pageName, CJournalRequest jrequest);

	EntryIterator getAddedPages(CJournalRequest jrequest);

	EntryIterator getRenamedPages(CJournalRequest jrequest);

	EntryIterator getOrphanedPages(CJournalRequest jrequest);

	Iterator<CalendarCount> getCalendarActivity(CJournalRequest jrequest, String timePeriod);

	ProjectActivity getProjectActivity(CJournalRequest jrequest);

	EntryIterator getThreadEntries(TractionId id, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	EntryIterator getThreadEntries(TractionId id, CJournalRequest jrequest, boolean includeRoot) throws AuthenticationException,
			JournalException;

	EntryIterator getSubThreadEntries(TractionId id, CJournalRequest jrequest) throws AuthenticationException, JournalException;

	EntryIterator getSubThreadEntries(TractionId id, CJournalRequest jrequest, boolean includeRoot) throws AuthenticationException,
			JournalException;

	EntryIterator getGoals(CJournalRequest jrequest);

	EntryIterator getMilestones(CJournalRequest jrequest);

	EntryIterator getTasks(CJournalRequest jrequest);

	EntryIterator getEvents(CJournalRequest jrequest);

	EntryIterator getOwnedEntries(TractionId ownerId, CJournalRequest jrequest);

	Entry getOwningEntry(TractionId ownedId, CJournalRequest jrequest, String entryType);

	EntryIterator getOwningEntries(TractionId ownedId, CJournalRequest jrequest, String entryType);

	/**
	 * Passes includeInactive as false, so inactive milestones are left out unless the
	 * three-argument form is called directly.
	 */
	default EntryIterator getOwnedMilestones(TractionId ownerEntryId, CJournalRequest jrequest)
	{
		return getOwnedMilestones(ownerEntryId, jrequest, false);
	}

	EntryIterator getOwnedMilestones(TractionId id, CJournalRequest jrequest, boolean includeInactive);

	EntryIterator getOwnedTasks(TractionId id, CJournalRequest jrequest);

	EntryIterator getOwnedEvents(TractionId id, CJournalRequest jrequest);

	/**
	 * The entry type is passed as the literal "goal". getOwningEntries must recognise exactly this
	 * spelling, or these convenience methods find nothing.
	 */
	default EntryIterator getOwningGoals(TractionId ownedEntryId, CJournalRequest jrequest)
	{
		return getOwningEntries(ownedEntryId, jrequest, "goal");
	}

	/**
	 * Uses the same "goal" literal as getOwningGoals, so the single and iterator forms stay
	 * consistent.
	 */
	default Entry getOwningGoal(TractionId ownedEntryId, CJournalRequest jrequest)
	{
		return getOwningEntry(ownedEntryId, jrequest, "goal");
	}

	/**
	 * The entry type is passed as the literal "milestone". It must match the spelling
	 * getOwningEntries expects.
	 */
	default EntryIterator getOwningMilestones(TractionId ownedEntryId, CJournalRequest jrequest)
	{
		return getOwningEntries(ownedEntryId, jrequest, "milestone");
	}

	/**
	 * Uses the same "milestone" literal as getOwningMilestones. Keep the two in step if the type
	 * name ever changes.
	 */
	default Entry getOwningMilestone(TractionId ownedEntryId, CJournalRequest jrequest)
	{
		return getOwningEntry(ownedEntryId, jrequest, "milestone");
	}

	EntryIterator getRelatedGoals(TractionId id, CJournalRequest jrequest);

	EntryIterator getRelatedMilestones(TractionId id, CJournalRequest jrequest);

	EntryIterator getRelatedEntries(TractionId id, CJournalRequest jrequest);

	EntryIterator getProxyEntries(Proxy prox, CJournalRequest jrequest);

	IdCollectionSet getIdCollections(Context context, User user);

	// Wrap an iterator in an EntryIterator.
	EntryIterator wrapEntryIterator(EntryIterator iter, CJournalRequest jrequest);

	/**
	 * Passes null as the search result, in the same way as getDocument, so the three-argument
	 * getFile must accept null there.
	 */
	default File getFile(String url, CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException
	{
		return getFile(url, jrequest, null);
	}

	File getFile(String name, CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException,
			DocumentLoadFailedException;

	FileRef getFileRef(String name, Context context) throws AuthenticationException;

	@Beta
	AttachmentIterator getAttachments(CJournalRequest jrequest, FileRequest<Attachment> request);

	@Beta
	JdbcUtil.ConnectionProvider getDefaultAuxiliaryDatabaseConnectionProvider();

	@Beta
	ConnectionWrapper getDefaultAuxiliaryConnectionWrapper() throws SQLException;

	@Beta
	ExternalSessionIdManager getExternalSessionIdManager();

	@Beta
	Icon getIcon(String iconName, CJournalRequest jrequest, boolean imageRequested, boolean systemSettingRequested);

	@Beta
	CIdCollection getIdCollection(Context context, String name);

	@Beta
	EntrySet getWorklist(CJournalRequest jrequest, User user);

	@Beta
	List<Long> getListOrder(Context context, ListContext listContext) throws AuthenticationException;

	/**
	 * This overload is narrowed by context and project, unlike the no-argument getLastEntryDate
	 * above.
	 */
	Date getLastEntryDate(Context context, Project project);

	@Beta
	RefreshResults<Entry> computeEntryRefreshResults(CJournalRequest.EntryRefreshParameters params);

	@Beta
	TabularUsersReport getBasicUsersReport(Context context, StandardTabularReportFormat format, Set<TabularUsersReport.Column> columns)
			throws AuthenticationException;

	@Beta
	TabularProjectsReport getBasicProjectsReport(Context context, StandardTabularReportFormat format, Set<TabularProjectsReport.Column> columns)
			throws AuthenticationException;

}
