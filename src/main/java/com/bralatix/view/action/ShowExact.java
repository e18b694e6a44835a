package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;

/**
 * Exact custom status action.
 * 
 */
public final class ShowExact extends StatusChangeViewAction {

    /**
     * @param config The config details for view action.
     */
    public ShowExact(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.view.action.StatusChangeViewAction#getStatusChangeAction()
     */
    @Override
    protected final NewStatusChange.StatusChangeAction getStatusChangeAction() {
        return NewStatusChange.StatusChangeAction.SHOW_EXACT;
    }

}
