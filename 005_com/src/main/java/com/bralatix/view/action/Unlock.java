/*
 * Wires the unlock status change into the shared status change display and handler. UNLOCK is not
 * in getDestination's switch, so a single-target unlock redirects back to the current page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class Unlock extends ViewAction
{
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false;
    }

    public ViewActionDisplay createActionDisplay()
    {
        return new StatusChangeDisplay(NewStatusChange.StatusChangeAction.UNLOCK);
    }

    public ViewActionHandler createActionHandler()
    {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.UNLOCK);
    }
}
