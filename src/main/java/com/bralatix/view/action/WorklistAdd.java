/*
 * Worklist action for entries that are not yet in the worklist; it sends the GWT action key
 * "WorklistAdd".
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;

public final class WorklistAdd extends WorklistModify {
    public WorklistAdd(Configuration config) {
        super(config);
    }

    protected final String getGwtActionKey() {
        return GWT_ACTION_KEY;
    }

    private final String GWT_ACTION_KEY = "WorklistAdd";

    /**
     * False means the action appears only while the entry is outside the worklist.
     */
    protected final boolean requiredWorklistMembershipStatus() {
        return false;
    }
}
