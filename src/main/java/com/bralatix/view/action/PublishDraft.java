/*
 * Adds the PUBLISH_DRAFT status change to the shared status-change handling. Its menu item appears
 * only for entries that are drafts or hidden and that the security manager lets the user publish.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Handles the publish-draft status-change menu item.
 *
 */
public final class PublishDraft extends StatusChangeViewAction {

    public PublishDraft(Configuration config)
    {
        super(config);
    }

    @Override
    public final ViewActionDisplay createActionDisplay(Context context)
    {
        return new Display(context);
    }

    @Override
    protected final NewStatusChange.StatusChangeAction getStatusChangeAction()
    {
        return NewStatusChange.StatusChangeAction.PUBLISH_DRAFT;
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
            // A visible entry that is not a draft returns false without any permission check.
            if (target.isDraft() || target.isHidden()) {
                return context.getSecurityManager().checkPublishQ(target.getTractionId());
            }
            return false;
        }
    }
}
