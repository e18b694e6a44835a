package com.bralatix.sdk;

import com.google.common.collect.Sets;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;

import java.util.Set;

public class TaskEntryClass extends PMEntryClass
{
    @Override
    protected final UTCDisplayDate getStandardDateDefault(final Entry entry, final DateType type) {
        // Only the due date has a default; every other type returns null.
        if (Entry.STANDARD_DATE_DUE.equals(type)) {
            // the due date defaults to that of the owning milestone, looked up
            // from a copy of the default journal request without filters
            JournalRequest jreq = entry.getContext().getDefaultJournalRequest().copy();
            jreq.setSearchActive(false);
            jreq.setVolume('d');
            jreq.setFilters(JournalRequest.NO_FILTERS);
            Entry milestone = entry.getOwningMilestone(jreq);
            // No owning milestone means no default due date.
            return milestone == null ? null : milestone.getStandardDate(type);
        } else {
            return null; // not supported
        }
    }

    /**
     * Sets.union is a view; a user in both sets appears once.
     */
    @Override
    public Set<User> getUsersAssigned(Entry entry) {
        // also include the users named in the "assigned" entry property
        return Sets.union(super.getUsersAssigned(entry), EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, "assigned"));
    }
}
