/*
 * Hides an entry through StatusChangeViewAction, using the HIDE_ALL status change. The display
 * offers the action for any entry that is not already hidden, subject to the security manager's
 * hide check on that entry's id.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Hide All action.
 */
public final class HideAll extends StatusChangeViewAction {
    private final class Display extends StatusChangeViewAction.StatusChangeDisplay {
        private Display(final Context context) {
            super(context);
        }
        @Override
        public final boolean showForEntry(final Entry entry){
            // Entries that are already hidden are rejected before the permission check is made.
            if (entry.isHidden()) return false;
            // Check access
                return context.getSecurityManager().checkHideQ(entry.getTractionId());
        }



    }

	public HideAll(final Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
	}

	@Override
	protected final NewStatusChange.StatusChangeAction getStatusChangeAction() {
		return NewStatusChange.StatusChangeAction.HIDE_ALL;
	}
}
