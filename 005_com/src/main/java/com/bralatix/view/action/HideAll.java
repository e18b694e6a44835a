/*
 * Ties the HIDE_ALL status change to a display and a handler, both built with the same action
 * constant, so they must be changed together. An entry qualifies only if it is not yet hidden and
 * the security manager allows hiding it.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class HideAll extends ViewAction
{
    public static final class Display extends StatusChangeDisplay
    {
        public Display()
        {
            super(NewStatusChange.StatusChangeAction.HIDE_ALL);
        }

        public boolean showForEntry(Entry entry)
        {
            // Security
            if (!entry.isHidden())
            {
                // Hiding is checked against the entry's TractionId; entries that are already
                // hidden get false without this check.
                return context.getSecurityManager().checkHideQ(entry.getTractionId());
            }
            return false;
        }
    }

    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false;
    }

    public ViewActionDisplay createActionDisplay()
    {
        return new Display();
    }

    public ViewActionHandler createActionHandler()
    {
        // Must use the same action as the display's constructor, or the action shown and the
        // change performed would differ.
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.HIDE_ALL);
    }
}
