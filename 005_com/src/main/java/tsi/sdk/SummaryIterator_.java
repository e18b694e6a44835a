package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;

import java.io.IOException;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.tsiDb;

/**
 * Returns entries found through summary (meta) information for the specified range.
 * This iterator used summary information to iterate over the list. 
 * @deprecated
 */
@Deprecated
public final class SummaryIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {
    
    /** List of metafile entries. */
    private Vector<Long> messlist_ = new Vector<Long>();
    private int size_ = 0;
    private int curindex_ = 0;
    
    public SummaryIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        super(journalInfo, jreq);
        
        try {            
            tsiDb.Meta.findMetaReferences(6, jreq.project().getId(), daterange.createDefaultInstance(jreq), 0, messlist_, null);            
        } catch (IOException ioe) {
            throw new TractionRuntimeException(ioe);
        }
        
        // Only adjacent repeats are removed, so this relies on findMetaReferences returning equal
        // ids side by side.
        messlist_ = removeDuplicates(messlist_);
        size_ = messlist_.size();
                
        reset();
    }
    
    /**
     * Returns null instead of throwing when the list is exhausted.
     */
    public Entry nextEntry() {
        try {
            if (!hasNext()) {
                return null;
            }
            
            int readflags = 7;
            
            // Retrieve the next entry
            long fqid = messlist_.elementAt(curindex_++).longValue();
            entry msg = Entry_.getEntry(fqid, readflags, jreq);
            
            // jreq is the journal request the base class keeps from the constructor.
            return new Entry_(journalInfo, fqid, msg, jreq);
        } catch (EntryOutOfRangeException ee) {
            throw new TractionRuntimeException(ee);
        }
    }
        
    public boolean hasNext() {
        return curindex_ < size_;
    }
    
    public void reset() {
        curindex_ = 0;
    }
    
    /**
     * Remove duplicate entries (one after another) from a message list.
     * 
     * @param messlist the list to copy
     * @return the copy
     */
    public static final Vector<Long> removeDuplicates(Vector<Long> messlist) {
        // A null list yields an empty result instead of an exception.
        int sz = messlist != null ? messlist.size() : 0;
        Vector<Long> keep = new Vector<Long>(sz);
        Long cur = null;
        Long prev = null;
        
        for (int i=0; i<sz; i++) {
            cur = messlist.elementAt(i);
            
            // prev starts as null, so the first element is always kept. The list must hold no null
            // elements, or calling equals on one fails.
            if(!cur.equals(prev)) {
                keep.addElement(cur);
                prev = cur;
            }
        }
        
        return(keep);                        
    }

    public final int getSortOrder() {
        return 2;
    }
    
}
