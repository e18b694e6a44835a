/*
 * Answers version and metadata questions about journal entries, keyed by a long fqid that
 * IdManager builds from a project id and an entry id. Most lookups go through DbEngine's shared
 * repository query manager, and -1 stands for "no such version". The class also fills the
 * rapid-selector lists of topic and response labels for every project, resets the query manager's
 * caches, and finds entries by their Message-Id email header. The three synchronized methods share
 * the instance lock, so rebuilding the lists and resetting caches do not interleave.
 */
package core.traction.db;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbPageName;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaEmailHeader;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.IdManager;
import core.traction.db.manager.NameManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.sdk.DbEntry;
import core.traction.journal.AbstractMeta;
import core.traction.journal.Meta;
import core.traction.journal.RequestModerationParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import tsi.rs.RsListEntry;
import tsi.rs.RsProcessor;

/**
 * Manager of any meta information for this journal, not just
 * persistent stuff, but also any meta management functionality.
 * 
 *
 */
public class DbMeta 
extends     AbstractMeta <
				DbJournalInfo, DbEntry, JpaEntry,
				DbTractionId, 
				DbPageName, 
				DbAtomFactory>
implements Meta <
			DbJournalInfo, DbEntry, JpaEntry, DbTractionId,
			DbPageName, 
			DbAtomFactory> 
{
	
	//--- Construction -----------------------------------------------------------------
	
	public static final DbMeta createInstance (final DbJournalInfo journalInfo) {
		
		return new DbMeta (journalInfo);
	}
	
	private DbMeta (final DbJournalInfo journalInfo) {
		
		super (journalInfo);
	}
	
	//--- Overriding/implementing Meta -------------------------------------------------
	
	public static final long entry2fqid (JpaEntry e) {

		// A null entry maps to the -1 sentinel. The latest-version methods below rely on this to
		// detect that a version is missing and to fall back to another.
		return ((e == null) 
				? -1
				: IdManager.fqid (
					e.getTractionId().getProjectId(), e.getTractionId().getEntryId()));
	}
	
	public final long getLatestVisible (final long fqid, final TractionSecurityManager security) {
		long ret = -1;
		
		DbTractionId id = DbEngine.getCurrentDbJournalInfo().atoms().getEntryId (fqid);
		
		// The draft is tried first only when the security manager allows reading drafts. If that
		// is refused or no draft exists (-1), the latest published version is used, and -1 is
		// returned only when neither exists.
		if (security.checkReadDraftQ (id))
			ret = entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestDraft (fqid));
		if (ret == -1)
			ret = entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestPublished (fqid));
		
		return ret;
	}
	
	public final long getLatestInMode (final long fqid, final RequestModerationParameters rctx) {
		long ret = -1;
		
		DbTractionId id = DbEngine.getCurrentDbJournalInfo().atoms().getEntryId (fqid);
		
		// This works like getLatestVisible, but the request's draft-preview mode decides whether a
		// draft is considered before falling back to the published version.
		if (rctx.isDraftPreviewMode (null, id))
			ret = entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestDraft (fqid));
		if (ret == -1)
			ret = entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestPublished (fqid));
		
		return ret;
	}
	
	public final long getLatest (final long fqid) {
		return entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestEntry (fqid));
	}
	
	public final long getOriginal (final long fqid) {
		return entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getOriginalEntry (fqid));
	}
	
	public final long getLatestPublished (final long fqid) {
		return entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestPublished (fqid));
	}
	
	public final long getLatestDraft (final long fqid) {
		return entry2fqid (DbEngine.getRepositoryQueryManager().getVersionManager().getLatestDraft (fqid));
	}
	
	public final int getAuthorId (final long fqid) throws EntryOutOfRangeException {
		return DbEngine.getRepositoryQueryManager().getEntryManager().getExactEntry 
				(journalInfo.atoms().getEntryId (fqid)).getAuthor().getUserId();
	}
	
	
	public final Date getPostDate (final long fqid) {
		return DbEngine.getRepositoryQueryManager().getEntryManager().getExactEntry 
				(journalInfo.atoms().getEntryId (fqid)).getRecordTime();
	}
	
	public final int getStatusFlags (final long fqid) {
		// warpToLatest is false, so the flags come from the exact version named by fqid, not the
		// newest one.
		return new DbEntryInfo (fqid, false).getStatusFlags();
	}
	
	public final boolean hasPublishedVersion (final long fqid) {
		
		try {
			// Here the lookup warps to the latest version, and an out-of-range fqid gives false
			// instead of an exception.
			return getEntryInfo (fqid, true).hasPublishedVersion();
		}
		catch (EntryOutOfRangeException e) {
			return false;
		}
	}
	
	public final boolean isLocked (final long fqid) {
		// Unlike getAuthorId and getPostDate, which use getExactEntry, this uses getEntry on the
		// entry id.
		return DbEngine.getRepositoryQueryManager().getEntryManager().getEntry 
				(journalInfo.atoms().getEntryId (fqid)).isLocked();
	}
	
	public final boolean isValid (long fqid) {
		
		try {
			// An fqid counts as valid when building its entry info (warped to latest) does not
			// throw EntryOutOfRangeException; the result itself is discarded.
			getEntryInfo (fqid);
			return true;
		}
		catch (EntryOutOfRangeException e) {
			return false;
		}
	}
	
	@Override
	public final DbEntryInfo getEntryInfo (final long fqid) throws EntryOutOfRangeException {
		return getEntryInfo (fqid, true);
	}
	
	@Override
	public final DbEntryInfo getEntryInfo (final long fqid, final boolean warpToLatest) throws EntryOutOfRangeException {
		return new DbEntryInfo (fqid, warpToLatest);
	}
	
	@Override
	public final DbEntryInfo getEntryInfoForEdit (final long fqid, final boolean warpToLatest) throws EntryOutOfRangeException {
		
		// Editing uses the same entry info as reading; no separate edit form is built.
		return getEntryInfo (fqid, warpToLatest);
	}
	
	public final List<DbEntryInfo> getHistory (final long fqid) throws EntryOutOfRangeException {
		return new DbEntryInfo (fqid, false).getHistory();
	}
	
	public final List<Long> getHistoryFqids (final long fqid) throws EntryOutOfRangeException {
		// History starts from the exact version named by fqid, and the fqids keep the order of the
		// version manager's list.
		List<JpaEntry> historicJpaEntries = DbEngine.getRepositoryQueryManager().getVersionManager().getHistory (
				DbEntryInfo.getJpaEntry (fqid, false), JpaEntry.class);
		List<Long> historicFqids = new ArrayList<Long> ();
		for (JpaEntry j: historicJpaEntries) {
			historicFqids.add (j.getTractionId().getFqid()); 
		}
		return historicFqids;
	}
	
	public synchronized void initializeRapidSelector() {
		
		List<JpaProject> allProjects = DbEngine.getRepositoryQueryManager().getProjectManager().getAllProjects();
		
		// Each project gets two lists, both registered under the project's name with its active
		// flag. The topic list holds topic labels only. The response list holds response labels
		// followed by one always-active entry for every ReferenceTypeCode.
		for (final JpaProject jp: allProjects) { //For each project:
			
			//Add labels.
			Vector<RsListEntry> topics = new Vector<RsListEntry> ();
			addLabelsToList (jp, LabelType.TOPIC, topics);
			
			RsProcessor.setListInit (jp.getName(), LabelType.TOPIC.name, topics, jp.isActive());
			
			//Add responses too
			Vector<RsListEntry> responses = new Vector<RsListEntry> ();
			addLabelsToList (jp, LabelType.RESPONSE, responses);
			
			//Add reference types
			for (final ReferenceTypeCode typeCode: ReferenceTypeCode.values()) {
				responses.add (new RsListEntry (typeCode.name, true));
			}
			
			RsProcessor.setListInit (jp.getName(), LabelType.RESPONSE.name, responses, jp.isActive());
		}
		
	}
	
	private final void addLabelsToList (final JpaProject jp, 
	                                    final LabelType type,
	                                    final List<RsListEntry> rsLabelNames) {

		// Each label keeps its own active flag in the list, so inactive labels are still listed,
		// marked inactive.
		for (JpaLabel jl : DbEngine.getRepositoryQueryManager().getLabelManager().getAllProjectLabels (jp, type.code)) {
			String labelName   = jl.getName();
			boolean labelActive = jl.getActive();
			RsListEntry labelRSEntry = new RsListEntry (labelName, labelActive);
			rsLabelNames.add (labelRSEntry);
		}		
	}
	
	@Override
	public final synchronized void updateRapidSelector() {
		// The lists are rebuilt through the current query manager before it is reset, so the reset
		// does not affect the data used for this rebuild.
		initializeRapidSelector();
		DbEngine.resetRepositoryQueryManager();
	}
	
	/**
	 * Resets the repository query manager.
	 */
	public synchronized void clearCaches() {
		
		DbEngine.resetRepositoryQueryManager();
	}
	
	public final String getMessageId (final long fqid, final int userId) throws EntryOutOfRangeException {
		// The header is read from the latest version (warp is true), not necessarily the version
		// named by fqid.
		final DbEntryInfo ei = new DbEntryInfo (fqid, true);
		JpaEntry jpaEntry = ei.getMsg();
		if (jpaEntry == null) return null;
		
		for (JpaEmailHeader eh: jpaEntry.getEmailHeaders()) {
			// Header names are compared case-insensitively, and the first matching header wins.
			if (eh.getHeaderName().equalsIgnoreCase ("message-id")) 
				return eh.getHeaderValue();
		}
		return null;
	}
	
	@Override
	public final DbTractionId
	getMessageEntry (String messageId) {
		
		final JpaEntry jpaEntry = getMessageJpaEntry (messageId, DbEngine.getRepositoryQueryManager());
		
		// A missing message yields the journal's invalid id instead of null.
		if (jpaEntry == null)
			return journalInfo.atoms().getInvalidId();
		
		// A match on a later version is mapped to its original version's id, so every version
		// carrying the header resolves to the same first-version id.
		return 
			(jpaEntry.isOriginal())
				? (jpaEntry.getTractionId().toTractionId())
				: (DbEngine.getRepositoryQueryManager().getVersionManager().getOriginal (jpaEntry, JpaEntry.class)
					.getTractionId().toTractionId());
	}
	
	/**
	 * Finds the entry whose Message-Id email header matches {@code messageId}, or null.
	 */
	public final JpaEntry getMessageJpaEntry (String messageId, final RepositoryManager rm) {
		
		EntryManager entryMan = rm.getEntryManager();
		List<Object[]> entries = entryMan.getEntriesByEmailHeader ("Message-Id", messageId);
		if (entries != null && !entries.isEmpty ()) {
			// Each row's first column is taken as the entry id. With several matches only the
			// first row is used, so the result depends on the row order of
			// getEntriesByEmailHeader.
			String entryId = (String)entries.get(0)[0];
			return entryMan.getEntry (entryId);
		}
		
		return null; 
	}

	public final boolean requiresExplicitEmailRepliesReference() {
		return true;
	}
	
	public void rebuildNameHistory (final TractionId id) {
		
		// This uses the transaction manager for this journal, not the shared query manager,
		// because it writes.
		RepositoryManager rm = DbEngine.getRepositoryTransactionManager (journalInfo);
		EntryManager entryman = rm.getEntryManager();
		NameManager nm = rm.getNameManager();
		JpaEntry jpaEntry = entryman.getEntry (id);
		// An unknown entry returns before any transaction is started.
		if (jpaEntry == null) return;
		
		rm.startTransaction();
		
		// All of the entry's assigned names are rebuilt within one transaction, committed after
		// the last name.
		for (JpaAssignedName aname : jpaEntry.getNames()) {
			JpaName name = aname.getName();
			System.err.println ("******************** " + name.getName() + " ********************");
			nm.rebuildNameOperationTables (name);
		}
		rm.commitTransaction();
	}
}
