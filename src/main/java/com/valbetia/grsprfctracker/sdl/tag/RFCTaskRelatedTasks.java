/*
 * Custom entry listing tag whose entries are the ones RFCTrackerUtil.getRelatedTasks finds for the
 * scope's current entry. The lookup uses the local journal request passed in by
 * AbstractCustomEntries.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.tag.AbstractCustomEntries;
import com.bralatix.sdk.sdl.Scope;

/**
 * 
 * Lists the RFC Tasks related to the current entry.
 * 
 */
public final class RFCTaskRelatedTasks extends AbstractCustomEntries {

    public RFCTaskRelatedTasks(final Configuration config) {
        super(config);
    }

    /**
     * The current entry is passed through as is, with no null check here.
     */
    protected final EntryIterator getCustomEntryIterator(final Scope scope, final CJournalRequest localJreq) {
        return RFCTrackerUtil.getRelatedTasks(scope.getCurrentEntry(), localJreq);
    }
}
