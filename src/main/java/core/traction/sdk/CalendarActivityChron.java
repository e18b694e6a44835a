package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * The normal calendar implementation that generates aggregate information for
 * the standard chron view mode and all label filters.
 */
public class CalendarActivityChron extends CalendarActivity_ {

    public CalendarActivityChron(CJournalRequest jreq, String forType) {
        super(jreq, forType);
    }

    /**
     * @see core.traction.sdk.CalendarActivity_#modifyJournalRequest(com.bralatix.sdk.JournalRequest)
     */
    @Override
    protected void modifyJournalRequest(JournalRequest jreq) {
        //nothing to tweak -- just leave it
    }
    
    /**
     * @see core.traction.sdk.CalendarActivity_#getEntries()
     */
    @Override
    protected EntryIterator getEntries() {
        // Counts use the plain chronological entry query with the per-period copy of the request.
        return getJournal().getEntries(getJournalRequest());        
    }
}
