/*
 * Supplies the calendar activity base class with active threads rather than plain entries, and
 * lets a URL flag widen the journal request to include inactive thread roots.
 */
package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Calendar implementation that generates aggregate activity information for
 * the activethreads view mode
 *
 */
public class CalendarActivityActiveThreads extends CalendarActivity_ {

    public CalendarActivityActiveThreads(CJournalRequest jreq, String forType) {
        super(jreq, forType);
    }

    /**
     * @see core.traction.sdk.CalendarActivity_#modifyJournalRequest(com.bralatix.sdk.JournalRequest)
     */
    @Override
    protected void modifyJournalRequest(JournalRequest jreq) {
        // The emptythreads URL property, false when absent, decides whether inactive thread roots
        // are counted.
        jreq.setIncludeInactiveThreadRoots(SimpleProperties.loadBoolean(ctx().getUrl(),"emptythreads",false));        
    }
    
    /**
     * @see core.traction.sdk.CalendarActivity_#getEntries()
     */
    @Override
    protected EntryIterator getEntries() {
        // Active threads, not individual entries, are the items aggregated here.
        return getJournal().getActiveThreads(getJournalRequest());
    }
}
