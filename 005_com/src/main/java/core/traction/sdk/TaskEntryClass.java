/*
 * Supplies defaults for a task's standard dates. Only "due" gets one: it is copied from the task's
 * milestone, found through a copy of the context's default journal request that is set to include
 * inactive entries, volume 'd' and no filters. Any other date name, or a task without a milestone,
 * yields null.
 */
package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.UTCDisplayDate;

public class TaskEntryClass extends PMEntryClass {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final UTCDisplayDate getStandardDateDefault(Context context, Entry entry, String standardDateName) {        
        UTCDisplayDate displayDate = null;
        if ("due".equals(standardDateName)) {
            // look up the milestone with an unrestricted request
            JournalRequest jreq = context.getDefaultJournalRequest().copy();
            jreq.setSearchActive(false);
            jreq.setVolume('d');  // so we get all
            jreq.setFilters(JournalRequest.NO_FILTERS); // so we get all
            Entry milestone = entry.getTaskMilestone(jreq);
            // With no milestone, callers get null and the due date has no default.
            if (milestone == null) {
                displayDate = null;
            } else {
                displayDate = milestone.getStandardDate(standardDateName);
            }            
        } 
        return displayDate;
    }

}
