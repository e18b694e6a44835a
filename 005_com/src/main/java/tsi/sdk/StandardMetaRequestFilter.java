package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.meta_request;

public class StandardMetaRequestFilter extends meta_request {
	private final JournalRequest_ jreq;
	private final TsiDbProject singleProject;
	
	public StandardMetaRequestFilter(daterange idt, int iflags, int imin, int imax, JournalRequest_ jreq, TsiDbProject singleProject) {
		super(idt, iflags, imin, imax, jreq);
		this.jreq = jreq;
		this.singleProject = singleProject;
	}
	
	/**
	 * The object must be a boxed Long holding a fully qualified entry id, or the cast fails.
	 */
	public boolean isWanted(Object o)
	{
		long fqid = (Long)o;
		TsiDbTractionId tractionId = TsiDbAdminFactory
				.getCurrentTsiDbJournalInfo().atoms().getEntryId(fqid);
		// Any failure while loading or checking the entry is rethrown unchecked, so callers of
		// isWanted see no checked exception.
		try {
			entry msg = Entry_.getEntry(fqid, 71, jreq);
			Entry_ candidate = new Entry_(journalInfo(), tractionId, msg, jreq);
			return isWanted(msg, candidate, fqid);
		} catch (Exception e) {
			throw new TractionRuntimeException(e);
		}
	}
	/**
	 * Checks run from cheapest to most costly, so the full entry is loaded for search only when
	 * the visibility and format checks have all passed.
	 */
	private final boolean isWanted(entry msg, Entry_ candidate, long fqid) throws EntryOutOfRangeException
	{
		// Make sure this entry is not hidden
		if(candidate.isHidden() && !jreq.includeHiddenArticles())
			return false;

		// Make sure this entry is not erased
		if(candidate.wasErased())
			return false;
		// Make sure this entry has visible information
		// checks if an enabled Reclassified entry's target is visible
		if (msg.isReclassification() 
				&& !candidate.hasVisibleNonErasedReclassificationTargets())
			return false;	
		
			
		// Check to see if the format allows this entry
		if(!jreq.getEntryFormat().includeEntry(jreq, candidate))
			return false;
		if (!jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(
				(entry) candidate.getEntryInfo().getMsg()), jreq, CheckDraft.MODE).isAllowed()) {
			return false;
		}
		// If there is no search evaluator, then we are done
		if(jreq.evaluator() == null)
			return true;
		// Okay, retrieve the entry to search
		Entry_ fullyLoadedEntry = getLoadedEntry(fqid);
		// If this isn't a hit, then we are done.
		if(!fullyLoadedEntry.isSearchHit())
			return false;
		return true;
	}
	
	/**
	 * The entry id is resolved within the single project given at construction, unlike the
	 * project-free lookup in isWanted.
	 */
	public Entry_ getLoadedEntry(long fqid) throws EntryOutOfRangeException
	{
		TsiDbTractionId tractionId = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().
			atoms().getEntryId(singleProject,fqid);
		entry msg = Entry_.getEntry(fqid, 7, jreq);
		return new Entry_(journalInfo(), tractionId, msg, jreq);	
	}
	public JournalRequest_ getJournalRequest() {
		return jreq;
	}
}
