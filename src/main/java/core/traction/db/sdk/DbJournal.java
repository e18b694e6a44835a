/*
 * Serves journal reads from the relational repository: each method asks DbEngine's repository
 * query manager (its entry, name or project manager) for rows or JPA objects and wraps them as SDK
 * entries or iterators. Single-entry lookups load the JpaEntry, may switch the request into draft
 * preview, run the read-visibility check, and only then build a DbEntry. List queries return
 * Object[] id rows or JpaEntry lists, which are chained through an id-to-JPA iterator and then a
 * JpaEntry2DbEntry converter that picks the kind of DbEntry built (normal, labeled or historic).
 * Small switch helpers turn the request's sort order into the sort codes these iterators take.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import core.traction.db.DbEngine;
import core.traction.db.DbEntryInfo;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.admin.DbJournalManager;
import core.traction.db.atom.DbLabelName;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaNameOperation;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.NameManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.sdk.iter.CollectionJpaEntryIterator;
import core.traction.db.sdk.iter.JpaEntry2DbEntryIterator;
import core.traction.db.sdk.iter.JpaEntryIterator;
import core.traction.db.sdk.iter.ObjectId2JpaEntryIterator;
import core.traction.db.sdk.iter.ThreadSummary2JpaEntryIterator;
import core.traction.db.sdk.iter.TractionId2JpaEntryIterator;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.JournalImpl;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReadEntryPermissionStatus;
import core.traction.sdk.view.SimpleProjectActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;

import tsi.sdk.JournalRequest_;

/**
 * The normal database implementation of iterating over the entries for a given journal.
 */
public final class DbJournal extends
		AbstractJournalImpl<DbJournalInfo>
		implements JournalImpl
{
	/**
	 * Narrows the SDK query to the implementation that carries DbLabelName values; a query of any
	 * other class fails here with ClassCastException, while the DbLabelName type argument is not
	 * checked at runtime.
	 */
	private static final LabelsQueryImpl<DbLabelName> labelsQueryImpl(LabelsQuery query) {
		return (LabelsQueryImpl<DbLabelName>)query;
	}

	public DbJournal(DbJournalInfo journalInfo) {
		super(journalInfo);
	}

	private final DbJournalManager dbJournalManager() {
		return journalInfo.admin().getJournalManager();
	}

	/**
	 * Loads the entry, then checks visibility before building it. If the request is not already in
	 * draft preview for this entry and the entry has no published version, the check and the build
	 * use a draft-preview copy of the request. A draft-only entry is therefore judged and rendered
	 * as a draft instead of being looked up in published mode.
	 */
	protected final Entry getEntryImpl(final com.bralatix.sdk.TractionId id, final JournalRequest_ jreq) throws AuthenticationException, JournalException   {
    	JpaEntry jpaEntry = DbEngine.getRepositoryQueryManager().getEntryManager().getEntry(id);
    	
		if ( jpaEntry == null ) {
			// A missing entry is reported as out of range, with Integer.MAX_VALUE given as the
			// upper bound.
			throw new EntryOutOfRangeException(id.getEntry(), Integer.MAX_VALUE);
		}
		
		final DbEntryInfo entryInfo = new DbEntryInfo(jpaEntry, jpaEntry.isOriginal());
		final boolean forceDraftMode = !jreq.isDraftPreviewMode(id.getProject(), id) && !entryInfo.hasPublishedVersion();

		// The request is copied before draft preview is switched on, so the caller's request keeps
		// its own mode for whatever it does next.
		JournalRequest_ jreqcopy = jreq;
		if (forceDraftMode) {
			jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
		}
		// The permission status is applied to the request's user before any DbEntry is created, so
		// the build step runs only after enforce has returned.
		final ReadEntryPermissionStatus perm = jreqcopy.ctx.checkEntryVisibleToUser(entryInfo, jreqcopy, PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreqcopy.getUser(), id);

		return DbEntry.newSingle(journalInfo, jpaEntry, jreqcopy);
	}
	
	/**
	 * Runs the shared lookup and permission steps in getEntry and then builds the entry with the
	 * reference attached; the lambda captures the caller's jreq, not the draft copy the helper may
	 * make for its check.
	 */
	protected Entry getEntryImpl(final TractionId id, final JournalRequest_ jreq, final Reference reference) throws AuthenticationException, JournalException   {
		return getEntry(id, jreq,
			jpaEntry -> DbEntry.newSingle(journalInfo, jpaEntry, jreq, null, null, reference));
	}

	/**
	 * Same lookup and check as the Reference overload, but the search result is attached to the
	 * built entry instead.
	 */
	protected final Entry getEntryImpl(final TractionId id, final JournalRequest_ jreq, final SearchResult<?> searchResult) throws AuthenticationException, JournalException   {
		return getEntry(id, jreq, 
			jpaEntry -> DbEntry.newSingle(journalInfo, jpaEntry, jreq, null, searchResult, null))
		;
	}

	/**
	 * Passes the raw query result map through to DbEntry.newSingle, so a caller that already holds
	 * the row's columns can hand them to the entry along with the loaded JpaEntry.
	 */
	public final Entry getEntry(final TractionId entryId, final CJournalRequest jrequest, final Map<String, String> dbQueryResult) throws AuthenticationException, JournalException   {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;

		return getEntry(entryId, jreq, jpaEntry ->
			DbEntry.newSingle(journalInfo, jpaEntry, jreq, dbQueryResult, null, null));
	}

	/**
	 * Label requests for CURRENT status are timed under the labeled-entries statistic and all
	 * other statuses under the label-changed statistic. The id rows pass through
	 * ObjectId2JpaEntryIterator, sorted by getLabelChangedQuerySorting, and each entity becomes a
	 * labeled DbEntry that carries this query.
	 */
	public final EntryIterator getEntries(final LabelsQuery request, final CJournalRequest jrequest)  {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;

    	final LabelsQueryImpl<DbLabelName> queryImpl = labelsQueryImpl(request);

    	final Timer timer = (request.getLabelStatus() == Label.Status.CURRENT) ?
    		Stats.getLabeledEntries.getTimer() : Stats.getLabelChangedEntries.getTimer();
			
		// The timer closes when the method returns, so it measures the query and iterator setup,
		// not the caller's later iteration.
		try (final Resource runningTimer = timer.start()) {
			final List<Object[]> entries = DbEngine.getRepositoryQueryManager().getEntryManager().
				getLabelChangedEntries(queryImpl, jreq);
	
			return JpaEntry2DbEntryIterator.getInitializedIterator(
				ObjectId2JpaEntryIterator.getInitializedIterator(entries, getLabelChangedQuerySorting(jreq))
				, new JpaEntry2DbLabeledEntry(queryImpl)
				, jreq);
		} catch (Exception e) {
			// Any exception, checked or unchecked, leaves as TractionRuntimeException, so callers
			// of this method see no checked exceptions.
			throw new TractionRuntimeException(e);
		}
	}
	
	/**
	 * Builds the usage iterator for the query and options, then hands it to the base class's
	 * wrapLabelUsageIterator together with the same request and options.
	 */
	public final LabelUsageIterator getLabelUsage(final LabelsQuery query, final CJournalRequest jrequest, final Set<UsageQueryOption> options)  {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;

		try (final Resource runningTimer = Stats.getLabelUsage.getTimer().start()) {
			return wrapLabelUsageIterator(DbLabelUsageIterator.getInstance(jrequest, labelsQueryImpl(query), options),
				(JournalRequest_)jrequest, options);
		}
	}

	
	/**
	 * Shared body of the getEntry overloads: load, force draft preview for entries with no
	 * published version, check and enforce visibility, and only then call entryCreator. The
	 * creator decides which DbEntry factory and extra data are used.
	 */
	private final Entry getEntry(final com.bralatix.sdk.TractionId id, final JournalRequest_ jreq, 
		final Function<JpaEntry, Entry> entryCreator) 
		throws JournalException, AuthenticationException
	{
    	final JpaEntry jpaEntry = DbEngine.getRepositoryQueryManager().getEntryManager().getEntry(id);
    	
		if ( jpaEntry == null ) {
			throw new EntryOutOfRangeException(id.getEntry(), Integer.MAX_VALUE);
		}
		
		final DbEntryInfo entryInfo = new DbEntryInfo(jpaEntry, jpaEntry.isOriginal());
		final boolean forceDraftMode = !jreq.isDraftPreviewMode(id.getProject(), id) && !entryInfo.hasPublishedVersion();

		JournalRequest_ jreqcopy = jreq;
		if (forceDraftMode) {
			jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
		}
		final ReadEntryPermissionStatus perm = jreqcopy.ctx.checkEntryVisibleToUser(entryInfo, jreqcopy, PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreqcopy.getUser(), id);

		return entryCreator.apply(jpaEntry);
	}

	

	/**
	 * Unlike getEntryImpl, the entry info is always built with the original flag false, no draft
	 * preview is forced, and reading history is also checked after the visibility check has been
	 * enforced.
	 */
	protected final Entry getExactEntryImpl(final com.bralatix.sdk.TractionId id, final JournalRequest_ jreq) throws AuthenticationException, JournalException   {
    	JpaEntry jpaEntry = DbEngine.getRepositoryQueryManager().getEntryManager().getEntry(id);
       	
    	if (jpaEntry == null) {
			// Writes the id to the debug error log before raising the same out-of-range exception
			// as the other lookups.
			Debug.err.println("couldn't find " + id);
			throw new EntryOutOfRangeException(id.getEntry(), Integer.MAX_VALUE);
		}
		
		final DbEntryInfo entryInfo = new DbEntryInfo(jpaEntry, false);
		final ReadEntryPermissionStatus perm = jreq.ctx.checkEntryVisibleToUser(entryInfo, jreq, PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreq.getUser(), id);

		jreq.ctx.getSecurityManager().checkReadHistoryX(id);
		return DbEntry.newExact(journalInfo, jpaEntry, jreq);
	}

	protected Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq, Reference reference) throws AuthenticationException, JournalException {
       return null;
	}

	protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult) throws AuthenticationException, JournalException {
		throw new NotQuiteImplementedException();
	}
	
	/**
	 * Lists the journal's entries as id rows and converts each to a normal single DbEntry through
	 * entryIds2NormalDbEntries.
	 */
	protected final EntryIterator getEntriesImpl(final CJournalRequest jrequest) {
		final List<Object[]> entries = DbEngine.getRepositoryQueryManager().getEntryManager().getEntries(jrequest);
		return entryIds2NormalDbEntries(entries, (JournalRequest_)jrequest);
	}

	protected final EntryIterator getEntriesImpl(final SequencedSet<TractionId> ids, final JournalRequest_ jreq, final boolean exact) {
		if (exact) {
			throw new NotQuiteImplementedException();
		}

		// Each id is looked up through TractionId2JpaEntryIterator, and each resulting JpaEntry is
		// converted with NORMAL_SINGLE_ENTRY.
		final JpaEntryIterator jpaEntries = TractionId2JpaEntryIterator.getInitializedIterator(ids, jreq, 100);
		return JpaEntry2DbEntryIterator.getInitializedIterator(jpaEntries, NORMAL_SINGLE_ENTRY, jreq);
	}
	
    public final int[] getMergedLabelUsage(final JournalRequest_ jreq, final List<Collection<LabelName>> forLabels) {
		throw new NotQuiteImplementedException();
    }

	/**
	 * Provides an iterator over all of the projects and their times and counts of activity for the db implementation.
	 */
    public final ProjectUsageIterator getProjectUsage(final CJournalRequest jrequest, final Set<UsageQueryOption> options) {
    	return DbProjectUsageIterator.getInstance(jrequest, options);
	}

    public final LabelActivityIterator getLabelActivity(final LabelsQuery query, final CJournalRequest jrequest, Set<UsageQueryOption> options) {
		throw new NotQuiteImplementedException();
	}

	/**
	 * Provides an iterator over all of the updated entries for the db implementation.
	 */
	public final EntryIterator getUpdated(final CJournalRequest jrequest) {
		// The statistic is entered before the query and exited in finally, so the time is recorded
		// even when the query throws. Only the query and iterator setup are timed, not the later
		// iteration.
		final long time = Stats.getEntries.enter();
		try {
			final List<Object[]> entries = DbEngine.getRepositoryQueryManager().getEntryManager().getUpdatedEntries(jrequest);

			return JpaEntry2DbEntryIterator.getInitializedIterator(
				ObjectId2JpaEntryIterator.getInitializedIterator(entries, jrequest), NORMAL_SINGLE_ENTRY, (JournalRequest_)jrequest);
		} finally {
			Stats.getEntries.exit(time);
		}
	}

	/**
	 * Provides an iterator over the entries of the active threads in the requested journal.
	 */
	public final EntryIterator getActiveThreads(final CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		// The thread-summary iterator both yields the JpaEntry objects and converts them to
		// DbEntry, so the same object is passed as source and as converter.
		final ThreadSummary2JpaEntryIterator iterAndConverter = ThreadSummary2JpaEntryIterator.getInitializedIterator(getThreadSummaries(jreq), jreq);

		return JpaEntry2DbEntryIterator.getInitializedIterator(
			iterAndConverter,
			iterAndConverter
			, jreq);
	}
	
	/**
	 * Wraps the active-threads query in a debug timer whose end is logged in finally, whether the
	 * query returns or throws.
	 */
	private static final List<EntryManager.ThreadSummary> getThreadSummaries(final JournalRequest_ jreq) {
		final long start = Debug.jpa.timedStart("getThreadSummaries");
		try {
			return DbEngine.getRepositoryQueryManager().getEntryManager().getActiveThreads(jreq);
		} finally {
			Debug.jpa.timedEnd(start);
		}
	}

	protected final EntryIterator getStatusChangedImpl(final JournalRequest_ jreq, final int entryType, final com.bralatix.sdk.ReferenceTypeCode referenceType) {
		// Loads the id rows for the given moderation reference type and orders them with
		// getModerationQuerySorting before converting them to normal entries.
		return entryIds2NormalDbEntries(getModeratedEntries(jreq, referenceType), jreq, getModerationQuerySorting(jreq));
	}

	/**
	 * The moderation mode is DRAFT when the request previews drafts for the name's project, else
	 * PUBLISH; the history is looked up by name text within that project's UUID.
	 */
	public final PageNameOperationIterator getPageNameHistory(final PageName pagename, final CJournalRequest jrequest) throws AuthenticationException {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final ModerationMode mode = getModerationModeForName(pagename, jrequest);
		final List<JpaNameOperation> ops = nm.getPageNameHistory(pagename.getName(), mode, pagename.getProject().getUuid().toString());
		return new DbPageNameOperationIterator(ops, jrequest, mode);
	}

    /**
     * Same mode choice as getPageNameHistory, but the history is looked up by the page name's id,
     * with no project filter.
     */
    public final PageNameOperationIterator getPageNameIdHistory(final PageName pagename, final CJournalRequest jrequest) throws AuthenticationException {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final ModerationMode mode = jrequest.isDraftPreviewMode(pagename.getProject(), null) ? ModerationMode.DRAFT : ModerationMode.PUBLISH;
		final List<JpaNameOperation> ops = nm.getPageNameIdHistory(pagename.getId(), mode);
		
		return new DbPageNameOperationIterator(ops, jrequest, mode);
    }
	
	/**
	 * The iterator is given a null moderation mode, unlike the name-history methods, which pass
	 * the mode chosen from the request.
	 */
	public final AddPageNameIterator getAddedPageOperations(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaNameOperation> ops = nm.getAddedPageOperations(jrequest);

		return new DbPageNameOperationIterator(ops, jrequest, null);

	}
	
	/**
	 * Lists rename operations from the name manager and wraps them like getAddedPageOperations,
	 * with a null mode.
	 */
	public final RenamePageNameIterator getRenamedPageOperations(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaNameOperation> ops = nm.getRenamedPageOperations(jrequest);

		return new DbPageNameOperationIterator(ops, jrequest, null);
	}
	
	/**
	 * Lists remove operations from the name manager and wraps them with a null mode.
	 */
	public final RemovePageNameIterator getRemovedPageOperations(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaNameOperation> ops = nm.getRemovedPageOperations(jrequest);

		return new DbPageNameOperationIterator(ops, jrequest, null);
	}

	/**
	 * Lists every page-name operation the request selects, wrapped with a null mode.
	 */
	public final PageNameOperationIterator getAllPageOperations(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaNameOperation> ops = nm.getAllPageOperations(jrequest);

		return new DbPageNameOperationIterator(ops, jrequest, null);
	}

	/**
	 * Wraps the JpaName rows in DbJpaNameIterator, the iterator also used for assigned and
	 * orphaned names.
	 */
	public final PageNameIterator getAllPageNames(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaName> names = nm.getAllNames(jrequest);

		return new DbJpaNameIterator(names, (JournalRequest_)jrequest);
	}

	public final PageNameIterator getAssignedPageNames(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaName> names = nm.getAssignedNames(jrequest);

		return new DbJpaNameIterator(names, (JournalRequest_)jrequest);
	}

	/**
	 * The unassigned query returns JpaNameLink rows rather than JpaName, so the link iterator is
	 * used instead.
	 */
	public final PageNameIterator getUnassignedPageNames(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();		
		final List<JpaNameLink> names = nm.getUnAssignedNames(jrequest);

		return new DbJpaNameLinkIterator(names, (JournalRequest_)jrequest);
	}
	
	public final PageNameIterator getOrphanedPageNames(final CJournalRequest jrequest) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaName> names = nm.getOrphanedNames(jrequest);

		return new DbJpaNameIterator(names, (JournalRequest_)jrequest);
	}

	/**
	 * The search text, result limit and requireAssigned flag are passed to the name manager, and
	 * the returned link rows are wrapped in DbJpaNameLinkIterator.
	 */
	public final PageNameIterator findPageNames(final CJournalRequest jrequest, final String search, final int maxResults, final boolean requireCurrent, final boolean requireAssigned) {
		final RepositoryManager repman = DbEngine.getRepositoryQueryManager();
		final NameManager nm = repman.getNameManager();
		final List<JpaNameLink> names = nm.findPageNames(jrequest, search, maxResults, requireAssigned);

		return new DbJpaNameLinkIterator(names, (JournalRequest_)jrequest);
	}

	public final EntryIterator getReferencesToPageName(final PageName name, final CJournalRequest jrequest) {
		// Entries linking to the name are always given sort code 2 here, whatever order the
		// request asks for.
		return jpaEntries2NormalDbEntries(getJpaEntriesLinkedToPageName(name, jrequest), (JournalRequest_)jrequest, 2);
	}
	
	public final EntryIterator getAddedPages(final CJournalRequest jrequest) {
		// Added, renamed and orphaned pages all come back as JpaEntry lists and are sorted by
		// getNameQuerySorting.
		return jpaEntries2NormalDbEntries(DbEngine.getRepositoryQueryManager().getNameManager().getAddedPages(jrequest), (JournalRequest_)jrequest,
			getNameQuerySorting(jrequest));
	}

	public final EntryIterator getRenamedPages(final CJournalRequest jrequest) {
		return jpaEntries2NormalDbEntries(DbEngine.getRepositoryQueryManager().getNameManager().getRenamedPages(jrequest), (JournalRequest_)jrequest,
			getNameQuerySorting(jrequest));
	}

	public final EntryIterator getOrphanedPages(final CJournalRequest jrequest) {
		return jpaEntries2NormalDbEntries(DbEngine.getRepositoryQueryManager().getNameManager().getOrphanedPages(jrequest), (JournalRequest_)jrequest,
			getNameQuerySorting(jrequest));
	}


    /**
     * A static converter cannot use an instance's journalInfo, so each normal DbEntry it builds
     * takes the journal info that DbEngine reports as current.
     */
    public final static JpaEntry2DbEntry NORMAL_SINGLE_ENTRY = new JpaEntry2DbEntry() {
        public final DbEntry getDbEntry(final JpaEntry jpaEntry, final JournalRequest_ jreq) {
        	return DbEntry.newSingle(DbEngine.getCurrentDbJournalInfo(), jpaEntry, jreq);
        }
    };

	/**
	 * Converter that builds labeled entries; it keeps the label query so each DbEntry it makes is
	 * tied to the labels that selected it.
	 */
	public final static class JpaEntry2DbLabeledEntry implements JpaEntry2DbEntry {
		private final LabelsQueryImpl<DbLabelName> labelRequest;

	    public JpaEntry2DbLabeledEntry(final LabelsQueryImpl<DbLabelName> labelRequest) {
			this.labelRequest = labelRequest;
	    }

        public final DbEntry getDbEntry(final JpaEntry jpaEntry, final JournalRequest_ jreq) {
        	return DbEntry.newLabeled(DbEngine.getCurrentDbJournalInfo(), jpaEntry, jreq, labelRequest);
        }
    };
    
    /**
     * Inner rather than static because each DbEntry it builds takes the enclosing journal's
     * journalInfo. It rebuilds an entry from a JpaEntry next to the stored original, checking
     * visibility in the id's project with the precomputed project-read flag.
     */
    private final class JpaEntry2DbHistoricEntry implements JpaEntry2DbEntry {
    	private final JpaEntry jpaOriginalEntry;
    	private final TractionId id;
    	private final boolean canReadEntryProj;


	    public JpaEntry2DbHistoricEntry(final JpaEntry jpaOriginalEntry, final TractionId id, final boolean canReadEntryProj) {
	    	this.jpaOriginalEntry = jpaOriginalEntry;
	    	this.id = id;
	    	this.canReadEntryProj = canReadEntryProj;
	    }

	    public final DbEntry getDbEntry(final JpaEntry jpaEntry, final JournalRequest_ jreq) {
			final DbEntryInfo entryInfo = new DbEntryInfo(jpaEntry, false);
			
        	if (ReadEntryPermission.checkEntryVisibleToUser(entryInfo, jreq.ctx.security(),
        		id.getProject().getId(), canReadEntryProj, PermissionsTestModerationMode.PERMISSION).isAllowed())
        	{
	        	return DbEntry.newHistoric(journalInfo, jpaEntry, jpaOriginalEntry, jreq);
	        }

    		// Entries the user may not see come back as null instead of a DbEntry.
    		return null;
        }
	};

	/**
	 * Provides an easy utility method to do easy iteration based on the lists that are returned
	 */
	public final static JpaEntry2DbEntryIterator jpaEntries2NormalDbEntries(final List<JpaEntry> entries, final JournalRequest_ jreq,
		final int sortOrder)
	{
		// The list is iterated in the given sort order and each JpaEntry becomes a normal single
		// DbEntry.
		final JpaEntryIterator jpaIter = CollectionJpaEntryIterator.getInitializedIterator(entries, sortOrder);
    	return JpaEntry2DbEntryIterator.getInitializedIterator(jpaIter, NORMAL_SINGLE_ENTRY, jreq);
	}

	/**
	 * Provides an easy utility method to do easy iteration based on the lists that are returned
	 */
	public final static JpaEntry2DbEntryIterator entryIds2NormalDbEntries(final List<Object[]> entries, final JournalRequest_ jreq) {
		// This overload hands the request itself to the id iterator, while the overload below
		// passes an explicit sort code.
		return JpaEntry2DbEntryIterator.getInitializedIterator(ObjectId2JpaEntryIterator.getInitializedIterator(entries, jreq),
			NORMAL_SINGLE_ENTRY, jreq);
	}

	/**
	 * Provides an easy utility method to do easy iteration based on the lists that are returned
	 */
	public final static JpaEntry2DbEntryIterator entryIds2NormalDbEntries(final List<Object[]> entries, final JournalRequest_ jreq,
		final int sortOrder)
	{
		// Used when the caller has already turned the request's order into a sort code, as
		// getStatusChangedImpl does.
		return JpaEntry2DbEntryIterator.getInitializedIterator(ObjectId2JpaEntryIterator.getInitializedIterator(entries, sortOrder),
			NORMAL_SINGLE_ENTRY, jreq);
	}

	private List<Object[]> getModeratedEntries(final JournalRequest_ jreq, final com.bralatix.sdk.ReferenceTypeCode moderationType) {
        final EntryManager entryman = DbEngine.getRepositoryQueryManager().getEntryManager();
		final long start = Debug.jpa.timedStart("getModeratedEntries");
		try {
			// Each moderation reference type maps to one entry-manager query. Any other code falls
			// out of the switch and is rejected below, and a null type throws NullPointerException
			// at the switch; in both cases the timer has already ended in finally.
			switch (moderationType) {
			case PUBLISHES:
				return entryman.getPublishedEntries(jreq);
			case UNPUBLISHES:
				return entryman.getUnPublishedEntries(jreq);
			case HIDES:
				return entryman.getRejectedEntries(jreq);
			case SHOWS:
				return entryman.getUnRejectedEntries(jreq);
			case LOCKS:
				return entryman.getLockedEntries(jreq);
			case UNLOCKS:
				return entryman.getUnlockedEntries(jreq);
			}
		} finally {
			Debug.jpa.timedEnd(start);
		}

		throw new IllegalArgumentException("Unrecognized moderation type: " + moderationType);		
	}
	
	
	// maps the request's sort order onto the JPA iterator's sort code
	public static final int getModerationQuerySorting(final CJournalRequest jrequest) {
		// Request order 1 stays 1, orders 0 and 2 both become 2, and any other value, such as 3,
		// becomes 0.
		return switch ((jrequest).getSortOrder()) {
			case 1 ->
				1;
			case 0, 2 ->
				2;
			default -> 0;
		};		
	}

	/**
	 * Same mapping in statement form, used for label-changed entries: 1 to 1, 0 or 2 to 2,
	 * anything else to 0.
	 */
	public final static int getLabelChangedQuerySorting(final CJournalRequest jrequest) {
		switch ((jrequest).getSortOrder()) {
		case 1: return 1;
		case 0:
		case 2: return 2;
		}
		return 0;
	}
	
	private static final int getProjectIdForNameReferencesQuery(final PageName name) {
		// A name with no project gives -1 as the project id for the link query.
		return (name.getProject() != null) ? name.getProject().getId() : -1;
	}
	
	/**
	 * DRAFT when the request previews drafts for the name's project, PUBLISH otherwise; the entry
	 * id passed is null because no single entry is involved.
	 */
	private static final ModerationMode getModerationModeForName(final PageName name, final CJournalRequest jrequest) {
		return jrequest.isDraftPreviewMode(name.getProject(), null) ? ModerationMode.DRAFT : ModerationMode.PUBLISH;
	}

	public final static List<JpaEntry> getJpaEntriesLinkedToPageName(final PageName name, final CJournalRequest jrequest) {
		final NameManager nm = DbEngine.getRepositoryQueryManager().getNameManager();
		// Link lookup by name text, project id (or -1) and moderation mode.
		return nm.getLinksToPageName( name.getName(), getProjectIdForNameReferencesQuery(name), getModerationModeForName(name, jrequest));
	}
	
	/**
	 * Same 1, 0/2, other mapping as the two sorters above, applied to page-name queries.
	 */
	public static final int getNameQuerySorting(final CJournalRequest jreq) {
		switch ((jreq).getSortOrder()) {
		case 1: return 1;
		case 0:
		case 2: return 2;
		}
		return 0;
	}

	public final Iterator<CalendarCount> getCalendarActivity(final CJournalRequest jrequest, final String forType) {
		// Returns an iterator over the calendar counts the entry manager computes for the request.
		return DbEngine.getRepositoryQueryManager().getEntryManager().getCalendarCounts(jrequest).iterator();
	}
	
	protected ProjectActivity getProjectActivity(final JournalRequest_ jrequest, final int max, final int offset) {
		// The full project-activity result is passed to SimpleProjectActivity together with max
		// and offset.
		return new SimpleProjectActivity(jrequest, max, offset, DbEngine.getRepositoryQueryManager().getProjectManager().getProjectActivity(jrequest));
	}
	
	/**
	 * DbLabelName is also the type argument that labelsQueryImpl assumes when it casts a query.
	 */
	public final Class<DbLabelName> getLabelNameType() {
		return DbLabelName.class;
	}
}
