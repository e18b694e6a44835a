/*
 * Adapts an iterator of page-name operations into an entry iterator by looking up each operation's
 * id in the journal. One entry is held ahead in a field: reset and each nextEntry fetch the next
 * entry that resolves, so hasNext only checks that field. Operations with a missing or invalid id,
 * or whose lookup throws, are skipped.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;

import core.traction.Engine;

public class PageNameOperationToEntryIterator extends GenericEntryIterator {

    private PageNameOperationIterator iter;
    private Journal journal;
    private CJournalRequest jreq;
    /**
     * Entry fetched ahead; null means the operations are used up.
     */
    private Entry next;
    
    public PageNameOperationToEntryIterator (PageNameOperationIterator iter,
                                              Journal journal,
                                              CJournalRequest jreq) {
        this.iter = iter;
        this.journal = journal;
        this.jreq = jreq;
        // Primes the entry held ahead, so hasNext is correct before the first nextEntry.
        reset();
    }
    
    @Override
    public void reset() {
        iter.reset();
        next = findNext();
    }
    
    @Override
    public boolean hasNext() {
        return (next!=null);
    }

    @Override
    public Entry nextEntry() {
        Entry ret = next;
        // Fetches the following entry before returning; once the operations are used up, each
        // further call returns null.
        next = findNext();
        return ret;
    }
    
    private Entry findNext () {
        //
        // find the next entry we can resolve via our iterator
        //
        while(iter.hasNext()) {
            PageNameOperation op = iter.nextPageNameOperation();
            try {
                TractionId id = op.getTractionId();
                if (id!=null && id.isValid()) {
                    // extract the int64 fqid and get the entry from the journal
                    return journal.getOriginalEntry (
                        Engine.atoms.getEntryId(id.getFqid()), jreq);
                }
            } catch (JournalException | AuthenticationException xcp) {
                // skip this one
            }
        }
        // A null result makes hasNext report false.
        return null;
    }
    
    @Override
    public int getSortOrder() {
        return 2;
    }
}
