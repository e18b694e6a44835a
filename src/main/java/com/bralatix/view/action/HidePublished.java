/*
 * Applies the HIDE_PUBLISHED status change through StatusChangeViewAction. The display offers the
 * action only for published entries that the security manager lets the user hide.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Hide Published action.
 */
public final class HidePublished extends StatusChangeViewAction {
    private final class Display extends StatusChangeViewAction.StatusChangeDisplay {
        private Display(final Context context) {
            super(context);
        }

        @Override
        public final boolean showForEntry(final Entry entry) {
            // Unpublished entries are rejected before the hide permission is checked for the
            // entry's id.
            if (!entry.isPublished()) return false;
            return context.getSecurityManager().checkHideQ(entry.getTractionId());
        }
    }

	public HidePublished(final Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
    }

	@Override
	protected final NewStatusChange.StatusChangeAction getStatusChangeAction() {
		return NewStatusChange.StatusChangeAction.HIDE_PUBLISHED;
	}
}
