/*
 * Worklist action for entries already in the worklist; it sends the GWT action key
 * "WorklistRemove".
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;

public final class WorklistRemove extends WorklistModify {
    public WorklistRemove(Configuration config) {
        super(config);
    }

    protected final String getGwtActionKey() {
        return GWT_ACTION_KEY;
    }

    private final String GWT_ACTION_KEY = "WorklistRemove";

    /**
     * True means the action appears only while the entry is in the worklist.
     */
    protected final boolean requiredWorklistMembershipStatus() {
        return true;
    }
}
