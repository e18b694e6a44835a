/*
 * Lock action that pairs the shared status-change display and handler, both given the LOCK action.
 * What is shown and what is applied therefore match, and visibility follows the shared display's
 * own rules.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class Lock extends ViewAction {
   
    public boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    public ViewActionDisplay createActionDisplay() {
        return new StatusChangeDisplay(NewStatusChange.StatusChangeAction.LOCK);
    }

    public ViewActionHandler createActionHandler() {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.LOCK);
    }

}
