/*
 * Adds the PUBLISH_EXACT status change, shown only for exact entries that are also drafts or
 * hidden and that the security manager lets the user publish.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class PublishExact extends StatusChangeViewAction {

    public PublishExact(Configuration config)
    {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new Display(context);
    }

    @Override
    protected final NewStatusChange.StatusChangeAction getStatusChangeAction()
    {
        return NewStatusChange.StatusChangeAction.PUBLISH_EXACT;
    }

    private final class Display extends StatusChangeDisplay
    {
        private Display(Context context)
        {
            super(context);
        }

        @Override
        public final boolean showForEntry(Entry target)
        {
            // Non-exact entries are rejected first, so the draft, hidden and permission checks run
            // only for exact entries. A non-exact draft returns false even when publishing would
            // be allowed.
            if (!target.isExact())
            {
                return false;
            }
            if (target.isDraft() || target.isHidden()) {
                return context.getSecurityManager().checkPublishQ(target.getTractionId());
            }
            return false;
        }
    }
}
