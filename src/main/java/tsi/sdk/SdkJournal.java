/*
 * Presents one journal through the Journal interface by forwarding each call to a JournalImpl or a
 * JournalInfo, both taken from Engine.journal when the object is built. Most calls hand the
 * caller's CJournalRequest to the impl unchanged. Calls without a request pass the stored Context_
 * instead, and a few journal-wide values (properties, whole-journal first and last entry dates,
 * auxiliary database access) are read from journalInfo. All three fields are final and set only in
 * the constructor, so after construction no call depends on an earlier one. Nothing here catches
 * exceptions, so whatever the impl or journalInfo throws reaches the caller as thrown.
 */
package tsi.sdk;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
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
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.JournalImpl;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Journal view that forwards every call to one JournalImpl. Calls that take no request object pass
 * the Context_ given at construction instead.
 */
final class SdkJournal implements Journal {

	/**
	 * Never null; the constructor rejects null. It is passed to the impl calls that carry no
	 * CJournalRequest, so those answers depend on this context.
	 */
	private final Context_ ctx;
	/**
	 * Read from Engine.journal once at construction. If Engine.journal is replaced later, this
	 * instance keeps the old journal.
	 */
	private final JournalInfo<?> journalInfo;
	/**
	 * Taken from journalInfo at construction, so impl and journalInfo always belong to the same
	 * journal.
	 */
	private final JournalImpl impl;

	/**
	 * The constructor is package-private, so only code in tsi.sdk can build an instance. The null
	 * check on ctx runs before Engine.journal is read, so a null context fails even when no
	 * journal is available.
	 */
	SdkJournal(Context_ ctx) {
		// Fails fast with a NullPointerException named "Context" rather than failing later inside
		// an impl call.
		this.ctx = Objects.requireNonNull(ctx,"Context");
		// Journal-wide properties, first and last entry dates and the auxiliary database come from
		// here, not from impl.
		journalInfo = Engine.journal;
		// Engine.journal must be set before construction; if it is null, this line throws a
		// NullPointerException and no instance is made. The value returned by getSdkJournalImpl is
		// stored without a check, and every forwarding method below dereferences it.
		impl = journalInfo.getSdkJournalImpl();
	}

	@Override
	public final String getName() {
		// The name comes from impl rather than from journalInfo, although both were read from the
		// same journal at construction.
		return impl.getName();
	}

	@Override
	public final Document getDocument(String documentId, CJournalRequest jrequest) throws AuthenticationException,
			DocumentLoadFailedException {
		// The id string and the request go to impl untouched. AuthenticationException and
		// DocumentLoadFailedException pass through unwrapped, since nothing here catches them.
		return impl.getDocument(documentId, jrequest);
	}

	@Override
	public final Document getDocument(SearchResult<?> searchResult, CJournalRequest jrequest)
			throws AuthenticationException, DocumentLoadFailedException {
		// Java chooses between the two getDocument overloads by the static type of the first
		// argument, so a caller passing a bare null there gets a compile error for ambiguity.
		return impl.getDocument(searchResult, jrequest);
	}

	@Override
	public final Entry getEntry(TractionId entryId, CJournalRequest jrequest) throws AuthenticationException,
			JournalException {
		// There are four two-argument getEntry overloads, taking TractionId, SearchResult, String
		// and Reference. The static type of the first argument decides which impl method runs
		// here, and a literal null first argument would not compile.
		return impl.getEntry(entryId, jrequest);
	}

	@Override
	public final Entry getEntry(SearchResult<?> searchResult, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// The search hit is forwarded as is; how a hit is turned into an entry is decided inside
		// impl, not here.
		return impl.getEntry(searchResult, jrequest);
	}

	/**
	 * dbQueryResult is handed to the impl unchanged; this class does not read or check it.
	 */
	@Override
	public final Entry getEntry(TractionId entryId, CJournalRequest jrequest, Map<String, String> dbQueryResult) 
			throws AuthenticationException, JournalException {
		// Unlike the two-argument TractionId overload, this one routes to the impl method that
		// also receives the map, so callers that already hold query results choose this form.
		return impl.getEntry(entryId, jrequest, dbQueryResult);
	}

	/**
	 * Separate from getEntry so the impl can tell an exact lookup from a plain one; this class
	 * only forwards the choice.
	 */
	@Override
	public final Entry getExactEntry(TractionId entryId, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// Same parameters as the plain TractionId lookup; only the impl method differs, so
		// switching a caller between the two changes behaviour without any compile error.
		return impl.getExactEntry(entryId, jrequest);
	}

	@Override
	public final Entry getEntry(String messageId, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// messageId has static type String here, so impl's String overload runs even when the text
		// looks like a numeric id; callers holding a TractionId must pass that type to reach the
		// id lookup.
		return impl.getEntry(messageId, jrequest);
	}

	@Override
	public final Entry getEntry(Reference reference, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// The Reference counterpart of the TractionId lookup; the reference is not resolved or
		// checked before it reaches impl.
		return impl.getEntry(reference, jrequest);
	}

	@Override
	public final Entry getExactEntry(Reference reference, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// Pairs with the plain Reference lookup in the same way getExactEntry(TractionId) pairs
		// with getEntry(TractionId).
		return impl.getExactEntry(reference, jrequest);
	}

	@Override
	public final EntryIterator getHistory(TractionId entryId, CJournalRequest jrequest) throws AuthenticationException,
			JournalException {
		// Returns an iterator rather than a list; how much history it yields is set by impl and
		// the caller's request.
		return impl.getHistory(entryId, jrequest);
	}

	@Override
	public final EntryIterator getEntries(CJournalRequest jrequest) {
		// No filter is added here beyond the request itself, so any narrowing of the listing has
		// to be carried by jrequest.
		return impl.getEntries(jrequest);
	}

	@Override
	public final EntryIterator getEntries(Collection<? extends TractionId> ids, CJournalRequest jrequest) {
		// The ids collection is handed over as is; duplicates, ordering and an empty collection
		// are all left to impl.
		return impl.getEntries(ids, jrequest);		}

	@Override
	public final EntryIterator getExactEntries(Collection<? extends TractionId> ids, CJournalRequest jrequest) {
		// Takes the same id collection as getEntries but calls the exact variant, mirroring the
		// single-entry getExactEntry.
		return impl.getExactEntries(ids, jrequest);
	}

	@Override
	public final EntryIterator getLabeledEntries(LabelName labelName, CJournalRequest jrequest) {
		// A single label name; the collection overload below is the one to use for several labels
		// at once.
		return impl.getLabeledEntries(labelName, jrequest);
	}

	@Override
	public final EntryIterator getLabeledEntries(Collection<? extends LabelName> labelNames,
			CJournalRequest jrequest) {
		// The collection of label names goes through unchanged; whether labels are combined as any
		// or all is decided in impl.
		return impl.getLabeledEntries(labelNames, jrequest);
	}

	@Override
	public final EntryIterator getLabelChangedEntries(Collection<? extends LabelName> labelNames, Label.Status status,
			CJournalRequest jrequest) {
		// status picks which kind of label change counts; its value and the label names are
		// forwarded without checks.
		return impl.getLabelChangedEntries(labelNames, status, jrequest);
	}

	@Override
	public final EntryIterator getEntries(LabelsQuery query, CJournalRequest jrequest) {
		// The LabelsQuery overload of getEntries; the query object reaches impl exactly as the
		// caller built it.
		return impl.getEntries(query, jrequest);
	}

	@Override
	public final EntryIterator getEntriesWithSections(CJournalRequest jrequest) throws SearchFailedException {
		// The only method in this class that declares SearchFailedException; it propagates to the
		// caller unchanged.
		return impl.getEntriesWithSections(jrequest);
	}

	@Override
	public final EntryIterator getProjectRoots(Project project, CJournalRequest jrequest) {
		// The project is not checked here; a project from another journal would still be forwarded
		// to this journal's impl.
		return impl.getProjectRoots(project, jrequest);
	}

	@Override
	public final EntryIterator getTemplates(CJournalRequest jrequest, EntryClass createsEntryClass) {
		// The request comes first and the entry class second, matching impl's parameter order;
		// createsEntryClass is not checked here.
		return impl.getTemplates(jrequest, createsEntryClass);
	}

	@Override
	public final LabelUsageIterator getLabelUsage(CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// The options set is passed by reference and not copied here, so impl reads the caller's
		// set as it stands at the call.
		return impl.getLabelUsage(jrequest, options);
	}

	@Override
	public final LabelUsageIterator getLabelUsage(Collection<? extends LabelName> labelNames,
			CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// Same options handling as the unfiltered overload; labelNames restricts which labels are
		// reported.
		return impl.getLabelUsage(labelNames, jrequest, options);
	}

	@Override
	public final LabelUsageIterator getLabelUsage(LabelGroup group, CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// Overload for a LabelGroup; group, request and options are forwarded in that order.
		return impl.getLabelUsage(group, jrequest, options);
	}

	public final LabelUsageIterator getLabelUsage(LabelsQuery query, CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// Overload for a LabelsQuery; query, request and options reach impl in the same order as
		// the other label usage calls.
		return impl.getLabelUsage(query, jrequest, options);
	}

	@Override
	public final GlobalLabelUsageIterator getLabelUsage(CJournalRequest jrequest,
			Collection<? extends Project> projects, String labelGroupName, Set<UsageQueryOption> options) {
		// Returns a GlobalLabelUsageIterator rather than a LabelUsageIterator and takes the
		// request first; projects and labelGroupName are forwarded unchecked.
		return impl.getLabelUsage(jrequest, projects, labelGroupName, options);
	}

	@Override
	public final ProjectUsageIterator getProjectUsage(CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// Project usage takes the same request and option set as label usage, so one options set
		// can be reused for both calls.
		return impl.getProjectUsage(jrequest, options);
	}

	@Override
	public final LabelActivityIterator getLabelActivity(CJournalRequest jrequest, Set<UsageQueryOption> options) {
		// The label activity overloads mirror the label usage ones, with no labels, a collection
		// of labels, or a label group.
		return impl.getLabelActivity(jrequest, options);
	}

	@Override
	public final LabelActivityIterator getLabelActivity(Collection<? extends LabelName> labels,
			CJournalRequest jrequest, Set<UsageQueryOption> options) {
		return impl.getLabelActivity(labels, jrequest, options);
	}

	@Override
	public final LabelActivityIterator getLabelActivity(LabelGroup group, CJournalRequest jrequest, Set<UsageQueryOption> options) {
		return impl.getLabelActivity(group, jrequest, options);
	}

	/**
	 * Served by journalInfo rather than impl, unlike most of the getters in this class.
	 */
	@Override
	public final JournalProperties getJournalProperties() {
		return journalInfo.getJournalProperties();
	}

	@Override
	public final LabelNameSet getLabels() {
		// The label set comes from impl with neither ctx nor a request, unlike getUsers just
		// below.
		return impl.getLabels();
	}

	/**
	 * The user set depends on ctx, not on a per-call request.
	 */
	@Override
	public final UserSet getUsers() {
		// Because ctx is fixed at construction, repeated calls on one instance always query under
		// the same context.
		return impl.getUsers(ctx);
	}

	/**
	 * Uses ctx the same way as getUsers.
	 */
	@Override
	public final UserSet getAdminUsers() {
		return impl.getAdminUsers(ctx);
	}

	/**
	 * The date for the whole journal comes from journalInfo. The per-project overload below asks
	 * impl with ctx instead.
	 */
	@Override
	public final Date getFirstEntryDate() {
		// No project is involved, so this date can differ from the per-project overload, which
		// comes from impl with ctx.
		return journalInfo.getFirstEntryDate();
	}
	
	/**
	 * Unlike its neighbours this method is not final, so a subclass could override it.
	 */
	@Override
	public Date getFirstEntryDate(Project project) {
		return impl.getFirstEntryDate(ctx,project);
	}

	/**
	 * The date for the whole journal comes from journalInfo. The per-project overload further down
	 * asks impl with ctx.
	 */
	@Override
	public final Date getLastEntryDate() {
		return journalInfo.getLastEntryDate();
	}

	@Override
	public final Attachment getAttachment(TractionId id, CJournalRequest jrequest) throws AuthenticationException,
			DocumentLoadFailedException {
		// Looks up an attachment by id; both declared exceptions pass through uncaught.
		return impl.getAttachment(id, jrequest);
	}

	@Override
	public final Attachment getAttachment(SearchResult<?> result, CJournalRequest jrequest)
			throws AuthenticationException, DocumentLoadFailedException {
		return impl.getAttachment(result, jrequest);
	}

	@Override
	public final EntryIterator getUpdated(CJournalRequest jrequest) {
		// Each of the status listings below is its own impl call with the caller's request; none
		// is built from another here.
		return impl.getUpdated(jrequest);
	}

	@Override
	public final EntryIterator getActiveThreads(CJournalRequest jrequest) {
		return impl.getActiveThreads(jrequest);
	}

	@Override
	public final EntryIterator getPublished(CJournalRequest jrequest) {
		// Published and unpublished, rejected and unrejected, locked and unlocked are separate
		// impl calls, so the pairs are not derived as complements in this class.
		return impl.getPublished(jrequest);
	}

	@Override
	public final EntryIterator getUnpublished(CJournalRequest jrequest) {
		return impl.getUnpublished(jrequest);
	}

	@Override
	public final EntryIterator getRejected(CJournalRequest jrequest) {
		return impl.getRejected(jrequest);
	}

	@Override
	public final EntryIterator getUnrejected(CJournalRequest jrequest) {
		return impl.getUnrejected(jrequest);
	}

	@Override
	public final EntryIterator getLocked(CJournalRequest jrequest) {
		return impl.getLocked(jrequest);
	}

	@Override
	public final EntryIterator getUnlocked(CJournalRequest jrequest) {
		return impl.getUnlocked(jrequest);
	}

	@Override
	public final PageName getPageName(Project project, String name, CJournalRequest jrequest) {
		// Looks a page name up by project and text; the numeric overload below looks it up by page
		// id instead.
		return impl.getPageName(project, name, jrequest);
	}

	@Override
	public final PageName getPageName(long pageId, CJournalRequest jrequest) {
		// pageId is forwarded as a raw long; a negative or unknown id is left to impl.
		return impl.getPageName(pageId, jrequest);
	}

	@Override
	public final PageNameOperationIterator getPageNameHistory(PageName name, CJournalRequest jrequest)
			throws AuthenticationException {
		// The history is keyed by the page name, while getPageNameIdHistory below is keyed by its
		// id; both may throw AuthenticationException.
		return impl.getPageNameHistory(name, jrequest);
	}

	@Override
	public final PageNameOperationIterator getPageNameIdHistory(PageName name, CJournalRequest jrequest)
			throws AuthenticationException {
		// Takes the same PageName argument as getPageNameHistory but calls the id-based history in
		// impl.
		return impl.getPageNameIdHistory(name, jrequest);
	}

	@Override
	public final AddPageNameIterator getAddedPageOperations(CJournalRequest jrequest) {
		// Added, renamed and removed operations each have their own iterator type;
		// getAllPageOperations returns the general operation iterator.
		return impl.getAddedPageOperations(jrequest);
	}

	@Override
	public final RenamePageNameIterator getRenamedPageOperations(CJournalRequest jrequest) {
		return impl.getRenamedPageOperations(jrequest);
	}

	@Override
	public final RemovePageNameIterator getRemovedPageOperations(CJournalRequest jrequest) {
		return impl.getRemovedPageOperations(jrequest);
	}

	@Override
	public final PageNameOperationIterator getAllPageOperations(CJournalRequest jrequest) {
		// Returns the general PageNameOperationIterator rather than one of the three specific
		// operation iterators above.
		return impl.getAllPageOperations(jrequest);
	}

	@Override
	public final PageNameIterator getAllPageNames(CJournalRequest jrequest) {
		// All, assigned, unassigned and orphaned page names are four separate impl calls, each
		// with the caller's request.
		return impl.getAllPageNames(jrequest);
	}

	@Override
	public final PageNameIterator getAssignedPageNames(CJournalRequest jrequest) {
		return impl.getAssignedPageNames(jrequest);
	}

	@Override
	public final PageNameIterator getUnassignedPageNames(CJournalRequest jrequest) {
		return impl.getUnassignedPageNames(jrequest);
	}

	@Override
	public final PageNameIterator getOrphanedPageNames(CJournalRequest jrequest) {
		return impl.getOrphanedPageNames(jrequest);
	}

	/**
	 * maxResults and both flags pass through unchanged; any limit or filtering happens in the
	 * impl.
	 */
	@Override
	public final PageNameIterator findPageNames(CJournalRequest jrequest, String search, int maxResults,
			boolean requireCurrent, boolean requireAssigned) {
		// The two booleans are forwarded in order, requireCurrent then requireAssigned; swapping
		// them at a call site still compiles, so the order must be kept by hand.
		return impl.findPageNames(jrequest, search, maxResults, requireCurrent, requireAssigned);
	}

	@Override
	public final EntryIterator getReferencesToPageName(PageName name, CJournalRequest jrequest) {
		// Answers with entries that reference the given page name, not with page name records.
		return impl.getReferencesToPageName(name, jrequest);
	}

	@Override
	public final EntryIterator getAddedPages(CJournalRequest jrequest) {
		return impl.getAddedPages(jrequest);
	}

	@Override
	public final EntryIterator getRenamedPages(CJournalRequest jrequest) {
		return impl.getRenamedPages(jrequest);
	}

	@Override
	public final EntryIterator getOrphanedPages(CJournalRequest jrequest) {
		return impl.getOrphanedPages(jrequest);
	}

	@Override
	public final Iterator<CalendarCount> getCalendarActivity(CJournalRequest jrequest, String forType) {
		// forType is a plain string passed through; the result is a bare Iterator of
		// CalendarCount, not one of the SDK iterator types.
		return impl.getCalendarActivity(jrequest, forType);
	}

	@Override
	public final ProjectActivity getProjectActivity(CJournalRequest jrequest) {
		// Returns one ProjectActivity object rather than an iterator, built by impl from the
		// request.
		return impl.getProjectActivity(jrequest);
	}

	@Override
	public final EntryIterator getThreadEntries(TractionId threadMember, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// The two-argument form does not fill in includeRoot here; whatever default applies is
		// chosen by impl.
		return impl.getThreadEntries(threadMember, jrequest);
	}

	@Override
	public final EntryIterator getThreadEntries(TractionId threadMember, CJournalRequest jrequest,
			boolean includeRoot) throws AuthenticationException, JournalException {
		// includeRoot is forwarded exactly as given.
		return impl.getThreadEntries(threadMember, jrequest, includeRoot);
	}

	@Override
	public final EntryIterator getSubThreadEntries(TractionId threadMember, CJournalRequest jrequest)
			throws AuthenticationException, JournalException {
		// Same pattern as getThreadEntries, with the sub-thread variants of the impl methods.
		return impl.getSubThreadEntries(threadMember, jrequest);
	}

	@Override
	public final EntryIterator getSubThreadEntries(TractionId threadMember, CJournalRequest jrequest,
			boolean includeLocalRoot) throws AuthenticationException, JournalException {
		// includeLocalRoot is forwarded exactly as given, like includeRoot above.
		return impl.getSubThreadEntries(threadMember, jrequest, includeLocalRoot);
	}

	@Override
	public final EntryIterator getGoals(CJournalRequest jrequest) {
		// Goals, milestones, tasks and events are each a separate impl listing with the caller's
		// request.
		return impl.getGoals(jrequest);
	}

	@Override
	public final EntryIterator getMilestones(CJournalRequest jrequest) {
		return impl.getMilestones(jrequest);
	}

	@Override
	public final EntryIterator getTasks(CJournalRequest jrequest) {
		return impl.getTasks(jrequest);
	}

	@Override
	public final EntryIterator getEvents(CJournalRequest jrequest) {
		return impl.getEvents(jrequest);
	}

	@Override
	public final EntryIterator getOwnedEntries(TractionId owningEntryId, CJournalRequest jrequest) {
		// Lists what the given entry owns; getOwningEntry and getOwningEntries below go the other
		// way, from owned to owner.
		return impl.getOwnedEntries(owningEntryId, jrequest);
	}

	@Override
	public final Entry getOwningEntry(TractionId ownedEntryId, CJournalRequest jrequest, String systemType) {
		// Returns a single Entry, while getOwningEntries returns an iterator for the same
		// arguments; systemType is forwarded unchecked.
		return impl.getOwningEntry(ownedEntryId, jrequest, systemType);
	}

	@Override
	public final EntryIterator getOwningEntries(TractionId ownedEntryId, CJournalRequest jrequest,
			String systemType) {
		// The iterator form of getOwningEntry, with the same three arguments in the same order.
		return impl.getOwningEntries(ownedEntryId, jrequest, systemType);
	}
	@Override
	public final EntryIterator getOwnedMilestones(TractionId ownerEntryId, CJournalRequest jrequest, boolean includeUnboundMilestones) {
		// includeUnboundMilestones is forwarded as given; the other owned listings have no such
		// flag.
		return impl.getOwnedMilestones(ownerEntryId, jrequest, includeUnboundMilestones);
	}

	@Override
	public final EntryIterator getOwnedTasks(TractionId ownerEntryId, CJournalRequest jrequest) {
		return impl.getOwnedTasks(ownerEntryId, jrequest);
	}

	@Override
	public final EntryIterator getOwnedEvents(TractionId owningEntryId, CJournalRequest jrequest) {
		return impl.getOwnedEvents(owningEntryId, jrequest);
	}

	@Override
	public final EntryIterator getRelatedGoals(TractionId entryId, CJournalRequest jrequest) {
		return impl.getRelatedGoals(entryId, jrequest);
	}

	@Override
	public final EntryIterator getRelatedMilestones(TractionId entryId, CJournalRequest jrequest) {
		return impl.getRelatedMilestones(entryId, jrequest);
	}

	@Override
	public final EntryIterator getRelatedEntries(TractionId entryId, CJournalRequest jrequest) {
		return impl.getRelatedEntries(entryId, jrequest);
	}

	@Override
	public final EntryIterator getProxyEntries(Proxy proxy, CJournalRequest jrequest) {
		// The proxy is forwarded to impl without checks.
		return impl.getProxyEntries(proxy, jrequest);
	}

	/**
	 * The collections are looked up with ctx and the given user, not with a request.
	 */
	@Override
	public final IdCollectionSet getIdCollections(User forUser) {
		return impl.getIdCollections(ctx, forUser);
	}

	@Override
	public final EntryIterator wrapEntryIterator(EntryIterator entries, CJournalRequest jrequest) {
		// The caller's iterator is handed to impl together with the request, and impl's result is
		// returned in its place.
		return impl.wrapEntryIterator(entries, jrequest);
	}

	@Override
	public final File getFile(String url, CJournalRequest jrequest) throws AuthenticationException,
			DocumentLoadFailedException {
		// Locates the file by its url string; the search-result overload below finds it from a hit
		// instead.
		return impl.getFile(url, jrequest);
	}

	@Override
	public final File getFile(SearchResult<?> searchResult, CJournalRequest jrequest)
			throws AuthenticationException, DocumentLoadFailedException {
		return impl.getFile(searchResult, jrequest);
	}

	/**
	 * Only ctx goes with the uri; no request object is involved.
	 */
	@Override
	public final FileRef getFileRef(String uri) throws AuthenticationException {
		// Only this lookup and getListOrder use ctx and still declare AuthenticationException
		// among the context-based calls above them.
		return impl.getFileRef(uri,ctx);
	}

	@Override
	public final AttachmentIterator getAttachments(FileRequest<Attachment> fileRequest) {
		// The FileRequest is the only input; neither ctx nor a separate CJournalRequest is passed.
		return impl.getAttachments(fileRequest);
	}

	/**
	 * Comes from journalInfo, so it is the same provider for every SdkJournal built on the same
	 * journal.
	 */
	@Override
	public final JdbcUtil.ConnectionProvider getDefaultAuxiliaryDatabaseConnectionProvider() {
		return journalInfo.getDefaultAuxiliaryDatabaseConnectionProvider();
	}

	/**
	 * Each call asks the provider for a wrapped connection, and an SQLException passes straight to
	 * the caller. Closing the wrapper is left to the caller.
	 */
	@Override
	public final ConnectionWrapper getDefaultAuxiliaryConnectionWrapper() throws SQLException {
		// The provider is read from journalInfo here rather than through the getter above, which
		// gives the same provider since both read the same field.
		return journalInfo.getDefaultAuxiliaryDatabaseConnectionProvider().getWrappedConnection();
	}

	@Override
	public final Icon getIcon(String url, CJournalRequest jrequest, boolean shouldRetrieveExternal,
			boolean shouldCacheExternal) {
		// The two booleans go to impl in order, retrieve then cache, and swapping them at a call
		// site would still compile.
		return impl.getIcon(url, jrequest, shouldRetrieveExternal, shouldCacheExternal);
	}

	/**
	 * The lookup runs in ctx; collectionKey is not checked here.
	 */
	@Override
	public final CIdCollection getIdCollection(String collectionKey) {
		return impl.getIdCollection(ctx,collectionKey);
	}

	@Override
	public final EntrySet getWorklist(CJournalRequest jrequest, User user) {
		// Both the request and the user are passed, so the user whose worklist is built need not
		// be the one behind the request.
		return impl.getWorklist(jrequest, user);
	}

	/**
	 * The order is resolved with ctx and may throw AuthenticationException.
	 */
	@Override
	public final List<Long> getListOrder(ListContext list) throws AuthenticationException {
		return impl.getListOrder(ctx,list);
	}

	/**
	 * The per-project date comes from impl with ctx, while the overload without a project reads
	 * journalInfo.
	 */
	@Override
	public final Date getLastEntryDate(Project project) {
		return impl.getLastEntryDate(ctx, project);
	}

	@Override
	public final RefreshResults<Entry> computeEntryRefreshResults(CJournalRequest.EntryRefreshParameters params) {
		// No ctx is passed; everything impl needs for the refresh comes from params.
		return impl.computeEntryRefreshResults(params);
	}

	/**
	 * Built with ctx; the format and columns are passed through unchanged.
	 */
	@Override
	public final TabularUsersReport getBasicUsersReport(StandardTabularReportFormat format, Set<TabularUsersReport.Column> columns)
			throws AuthenticationException {
		// Any AuthenticationException from building the report reaches the caller unchanged.
		return impl.getBasicUsersReport(ctx, format, columns);
	}

	/**
	 * Built with ctx, the same as the users report.
	 */
	@Override
	public final TabularProjectsReport getBasicProjectsReport(StandardTabularReportFormat format, Set<TabularProjectsReport.Column> columns)
			throws AuthenticationException {
		// Like the users report, any AuthenticationException reaches the caller unchanged, and the
		// columns set is not copied here.
		return impl.getBasicProjectsReport(ctx, format, columns);
	}
}
