/*
 * Offers the hide-published status change. The display appears only for published entries that the
 * current user may hide. The handler applies the HIDE_PUBLISHED change. Both are built from the
 * shared status-change classes with the same action, so what is shown and what is applied stay in
 * step.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class HidePublished extends ViewAction {
    
    public static final class Display extends StatusChangeDisplay { 
        public Display() { 
            super(NewStatusChange.StatusChangeAction.HIDE_PUBLISHED);
        }

        /**
         * Unpublished entries are turned away first, so checkHideQ is asked only about published
         * ones.
         */
        public boolean showForEntry(Entry entry) {
            if (entry.isPublished()) {
                return context.getSecurityManager().checkHideQ(entry.getTractionId());
            }
            return false;
        }
    };


    public boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    public ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    public ViewActionHandler createActionHandler() {
        return new StatusChangeHandler(NewStatusChange.StatusChangeAction.HIDE_PUBLISHED);
    }

}
