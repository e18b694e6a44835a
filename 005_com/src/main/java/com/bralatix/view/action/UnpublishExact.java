/*
 * Unpublishes one exact, published version of an entry, using the shared status change display and
 * handler with UNPUBLISH_EXACT.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * A view action which unpublishes published objects.
 */
public class UnpublishExact extends ViewAction
{
    public static final class Display extends StatusChangeDisplay
    {
        public Display()
        {
            super(NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT);
        }

        /**
         * Narrows the shared checks: the tool appears only for an entry that is both exact and
         * published and that the security manager lets the user unpublish. The base display still
         * checks permission on the real target after this.
         */
        public boolean showForEntry(Entry entry)
        {
            if (entry.isExact() && entry.isPublished())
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
     * UNPUBLISH_EXACT maps to the DRAFT destination. After a single-target run, the user lands on
     * the draft, or on the exact entry when the target is historic.
     */
    public ViewActionHandler createActionHandler()
    {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT);
    }
}
