/*
 * Unpublishes the published version of an entry through the shared status change display and
 * handler with UNPUBLISH_PUBLISHED.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class UnpublishPublished extends ViewAction
{
    public static final class Display extends StatusChangeDisplay
    {
        public Display()
        {
            super(NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED);
        }

        /**
         * Unlike UnpublishExact, any published entry qualifies, exact or not, as long as the
         * security manager allows unpublishing it.
         */
        public boolean showForEntry(Entry entry)
        {
            if (entry.isPublished())
            {
                return context.getSecurityManager().checkUnpublishQ(entry.getTractionId());
            }
            else
            {
                return false;
            }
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

    /**
     * Like UNPUBLISH_EXACT, this maps to the DRAFT destination, so a single-target run ends on the
     * entry's draft, or on its exact page when it is historic.
     */
    public ViewActionHandler createActionHandler()
    {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED);
    }
}
