/*
 * Walks a fixed list of hit entry IDs newest first: the constructor sorts the hits by creation
 * date, drops those the mapping excludes or whose date lies outside the request's mapped date
 * range, and stores the rest reversed in an array. nextEntry loads each stored ID in turn, hasNext
 * compares the cursor with the array length, and reset rewinds the cursor to the start.
 */
package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.tsiDb;

/**
 * Entry iterator with a defined list of 'interesting' articles. The iterator
 * returns each article in the list, but ignores articles outside the given
 * journal range. Articles are returned in newest first - oldest last order
 */
public class ChronSearchIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {
	private int curindex_ = 0;
	private long[] list_ = null;
	
	public ChronSearchIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, List<Long> hits, EntryMapping mapping) {
		super(journalInfo, jreq);
		daterange range = daterange.createDefaultInstance(jreq);
		mapping.cvtDateRange(range);
		tsiDb.Meta.sortFqidsChronologicallyByEntryCreationDate(hits);
		List<Long> keep = new ArrayList();
		Date start = mapping.dtStart(range);
		Date stop = mapping.dtEnd(range);
		int sz = hits.size();
		for (int i=0; i<sz; ++i) {
			Long curHitObj= hits.get(i);
			long curHit = curHitObj.longValue();
			if (mapping.includeFqmessid(curHit)==false)
				continue;
			Date curDate = tsiDb.Meta.getEntryDate(entry.projid(curHit), entry.recid(curHit));
			// Both bounds are inclusive: an entry dated exactly at start or stop is kept, since
			// only after or before excludes it.
			if (curDate.after(stop)) {
				if (Debug.outEnabled()) Debug.out.println("skipping "+curHit+" > "+stop);
			}
			else if (curDate.before(start)) {
				if (Debug.outEnabled()) Debug.out.println("skipping "+curHit+" < "+start);
			}
			else {
				keep.add(curHitObj);
			}
		}
		//
		// reverse into newest first order
		//
		int ksz = keep.size();
		list_ = new long[ksz];
		for (int i=0; i<ksz; ++i) {
			// For example, keep [a, b, c] in oldest-first order becomes list_ [c, b, a].
			list_[i] = keep.get(ksz-1-i).longValue();
		}
	}
	
	@Override
	public Entry nextEntry() {
		// Stays null once the list is used up, so callers get null instead of an exception.
		Entry ret = null;
		if (hasNext()==true) {
			try {
				// The cursor moves before the load, so if loading throws, the next call goes on to
				// the following ID.
				long fqid = list_[curindex_++];
				entry msg;
				ret = new Entry_(journalInfo, fqid, msg = 
						Entry_.getEntry(fqid, 7, jreq), jreq);
			}
			catch (EntryOutOfRangeException e) {
				throw new TractionRuntimeException(e);     // rethrow as runtime exception
			}
		}
		return ret;
	}

	@Override
	public boolean hasNext() {
		return (curindex_<list_.length);
	}
	
	@Override
	public void reset() {
		curindex_ = 0;
	}
	
	@Override
	public int getSortOrder() {
		return 2;
	}
}

//end ChronSearchIterator_
