package tsi.sdk;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.ArrayList;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.tsiDb;

/**
 * Iterate through entries inverted chronologically.
 */
public class InvertedChronIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator
{
    // Returning entries one by one.
    private int cur_ = 0;

    // Full list of found entries
    private ArrayList<Long> messlist_ = new ArrayList<Long>();

    public InvertedChronIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
    {
        super(journalInfo, jreq);
        DateRange range = jreq.getFocusRange();
        // See if the jreq is asking for something other than the default sort order.
        // If so, we use it. If not, we'll use sort order 2.
        int sort = 2;
        // Zero means no order was requested, so only a nonzero value replaces the default of 2.
        if(jreq.getSortOrder() != 0)
        {
            sort = jreq.getSortOrder();
        }

        // This is the workhorse.
        tsiDb.Meta.findChronologyEntries(jreq.projects(),
                                         range.getBeginDate(),
                                         range.getEndDate(),
                                         false,
                                         jreq.getResultsOffset(),
                                         jreq.getMinResults(),
                                         jreq.getMaxResults(),
                                         sort,
                                         jreq,
                                         messlist_);
    }

    public Entry nextEntry()
    {
        try
        {
            Entry ret = null;
            // Past the end this returns null instead of throwing.
            if (hasNext())
            {
                // Profer this entry.
                long fqid = messlist_.get(cur_++);
                // The same read flags value of 7 is used in LabelActivityIterator_ when loading
                // entries.
                int readflags = 7;
                entry msg = Entry_.getEntry(fqid, readflags, jreq);
                ret = new Entry_(journalInfo, fqid, msg, jreq);
            }
            return ret;
        }
        catch (EntryOutOfRangeException e)
        {
            // nextEntry declares no checked exception, so the range failure is rethrown unchecked.
            throw new TractionRuntimeException(e);
        }
    }

    public boolean hasNext()
    {
        return cur_ < messlist_.size();
    }

    /** Restarts iteration. */
    public void reset()
    {
        // Only the cursor is rewound; the id list is kept, so the search is not repeated.
        cur_ = 0;
    }

    /** No reason to sort this puppy. If there ever is, we can sort it then. Until
     then we'll just report the fixed sort order 2.
    */
    public int getSortOrder()
    {
        // Always reports 2, even when the constructor sorted with a different order.
        return (2);
    }

}
