package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.EntryFormat;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;

/**
 * Walks entry indexes from stopind_-1 down to startind_, returning newest first; below startind_
 * it keeps walking only until minimum_ entries have been returned.
 */
public class ChronIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {
	
	private EntryFormat format_ = null;
	
	private Entry next_ = null;
	private int curind_ = 0;
	private int stopind_ = 0;
	private int startind_ = 0;
	private int returned_ = 0;
	private int minimum_ = 0;
	private EntryMapping mapping_ = null;
	
	//
	// Some cached objects to speed things up
	private TsiDbProject project_ = null;
	
	public ChronIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, EntryMapping mapping) {
		super(journalInfo, jreq);
		mapping_ = mapping;  // translates indexes to fqids and filters them
		format_ = jreq.getEntryFormat();
		daterange range = daterange.createDefaultInstance(jreq);
		mapping.cvtDateRange(range);
		Debug.sdk.println("Using ",format_.getClass().getName()," for ChronIterator_ EntryFormat");
		stopind_ = range.stopind;
		startind_ = range.startind;
		minimum_ = jreq.getMinResults();
		//
		// Note: we walk backwards from stop to start; below start we only
		// continue until the min # of articles are returned.
		
		//
		// cache the project for single project mappings
		//
		if (mapping instanceof SingleProjectMapping) {
			// A cached project is used for entry-id lookups; for other mappings project_ stays
			// null.
			project_ = atoms().getProject(((SingleProjectMapping)mapping).projectId_);
		}
		reset();
	}
	
	@Override
	public Entry nextEntry() {
		Entry ret = next_;
		next_ = findNext();
		return ret;
	}
	
	@Override
	public boolean hasNext() {
		return (next_!=null);
	}
	
	private Entry findNext() {
		Entry_ ret = null;
		// The loop stops at index 0 even when fewer than minimum_ entries have been found.
		while (ret==null && (curind_>=startind_ || (curind_>=0 && returned_<minimum_))) {
			try {
				long fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				//
				// check if the fqid is one we want to skip
				//
				while (mapping_.includeFqmessid(fqid)==false && curind_>=startind_) {
					fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				}
				if (mapping_.includeFqmessid(fqid)==false)
					continue;
				TsiDbTractionId tractionId = atoms().getEntryId(project_, fqid);
	            // The entry is loaded with flag 71 for filtering, then reloaded with 7 once it is
	            // accepted, matching the flag nextEntry() in the other iterators uses.
	            entry msg = Entry_.getEntry(fqid, 71, jreq);
	            ret = new Entry_(journalInfo, tractionId, msg, jreq);
	            if (isWanted(msg, ret)==false) {
	            	ret = null;
	            	continue;
	            }
	            msg = Entry_.getEntry(fqid, 7, jreq);
	            ret = new Entry_(journalInfo, tractionId, msg, jreq);
	            // Only accepted entries count toward minimum_.
	            ++returned_;
			}
			catch (EntryOutOfRangeException e) {
				throw new TractionRuntimeException(e);     // rethrow as runtime exception
			}
		}
		//
		// return whatever we've come up with
		//
		return ret;
	}
	
	//
	// determine whether a given Entry_ is valid and wanted as an entry for the subject iterator
	//
	private final boolean isWanted(entry msg, Entry_ candidate) {
		return isWanted(jreq, format_, msg, candidate);
	}
	/**
	 * Shared with AuthoredEntryIterator_; the metering is wrapped in finally so end() runs even if
	 * a filter throws.
	 */
	public static final boolean isWanted(JournalRequest_ jreq, EntryFormat format_, entry msg, Entry_ candidate) {
		long meter = Meter.journalQueryIncludeEntryTest.start();
		try {
			return isWanted_(jreq, format_, msg, candidate);
		}
		finally {
			Meter.journalQueryIncludeEntryTest.end(meter);
		}
	}
	
	private static final boolean isWanted_(JournalRequest_ jreq, EntryFormat format_, entry msg, Entry_ candidate) {
		//
		// Exclude hidden entries unless the request includes hidden articles
		//
		if (candidate.isHidden() && !jreq.includeHiddenArticles()) {
			return false;
		}
		//
		// Exclude tombstones & erased enries
		//
		if (candidate.wasErased())
			return false;
		//
		// Exclude empty reclassifications
		//
		if (msg.isReclassification()
				&& !candidate
						.hasVisibleNonErasedReclassificationTargets())
			return false;
		{
			// 
			// finally check with the entry format's filter
			// 
			if (!format_.includeEntry(jreq, candidate))
				return false;
		}
		//
		// Check that the user's security permissions allow viewing this msg
		if (!jreq.ctx.checkEntryVisibleToUser(candidate.getEntryInfo(), jreq, CheckDraft.MODE).isAllowed()) {
			return false;
		}
		return true;
	}

	/**
	 * THIS IS A MULTI USER AND THREAD EXPOSED METHOD!
	 */
	@Override
	public void reset() {
		// stopind_ is exclusive, so the walk starts one below it.
		curind_ = stopind_-1;
		returned_ = 0;
		next_ = findNext();
	}

	public int getSortOrder() {
		return 2;
	}
}

//end ChronIterator_
