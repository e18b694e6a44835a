package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;

/**
 * Calendar implementation that generates aggregate activity information for
 * the editable label filter
 */
public final class CalendarActivityLabelChanged extends CalendarActivity_ {

    /**
     * The array is stored as given, not copied, so later changes by the caller are seen here.
     */
    private final LabelName[] labelNames;
    private final Label.Status status;

    public CalendarActivityLabelChanged(CJournalRequest jreq, String forType,
                                        LabelName[] labelNames, Label.Status status) {
        super(jreq, forType);

        //the labelNames array is actually passed in since it's already generated
        //in the caller method and it's annoying to recreate it here when we already
        //have it
        this.labelNames = labelNames;
        this.status = status;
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
        // Counts entries whose listed labels changed to the given status within the focus range of
        // the copied request.
        return getJournal().getLabelChangedEntries(labelNames, status.getCode(),
                                                   getJournalRequest());        
    }
}
