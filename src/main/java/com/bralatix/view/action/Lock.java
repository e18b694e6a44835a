/*
 * Binds the inherited status-change view action to the LOCK status change.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;

public final class Lock extends StatusChangeViewAction {

    public Lock(Configuration config) {
        super(config);
    }

    @Override
    protected final NewStatusChange.StatusChangeAction getStatusChangeAction() {
        return NewStatusChange.StatusChangeAction.LOCK;
    }

}
