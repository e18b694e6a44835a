/*
 * Offers the SHOW_EXACT status change. The display and the handler are the general status-change
 * classes, each built with the SHOW_EXACT kind. The action takes no configuration.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * Status change action of kind
 * {@link NewStatusChange.StatusChangeAction#SHOW_EXACT}.
 */
public class ShowExact extends ViewAction {
    /**
     * Returns false, which is the result RemoveLabels.validateConfiguration gives when none of its
     * checks fails.
     */
    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
        return false;
    }

    //------------------------------------------------------------------------
    // Factory
    //------------------------------------------------------------------------

    @Override
    public ViewActionDisplay createActionDisplay() {
        // The display and the handler below must be given the same kind, or the button shown would
        // not match the change performed.
        return new StatusChangeDisplay(NewStatusChange.StatusChangeAction.SHOW_EXACT);
    }

    @Override
    public ViewActionHandler createActionHandler() {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.SHOW_EXACT);
    }

}
