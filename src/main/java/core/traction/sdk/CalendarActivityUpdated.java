package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Calendar implementation that generates aggregate activity information for
 * the updated view mode
 */
public class CalendarActivityUpdated extends CalendarActivity_ {

    public CalendarActivityUpdated(CJournalRequest jreq, String forType) {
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
        // Counts use the updated-entries query with the per-period copy of the request.
        return getJournal().getUpdated(getJournalRequest());
    }
}
