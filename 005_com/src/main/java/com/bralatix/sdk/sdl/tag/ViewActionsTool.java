package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Will iterate over the TractionViewActions that apply to the main Entry (if present)
 * OR the entire view.  Will mark each as the current.ViewAction and conditionally
 * execute the contained tags if the action should be shown.
 */
public class ViewActionsTool extends ViewActionsTag {
    public ViewActionsTool(Configuration config) {
        super(config);
    }


    /**
     * Supplies the tool-specific list of actions from the view.
     */
    public ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view, Context context) {
        return view.getViewActionsForTools(context);
    }

    public ViewActionDisplayWrapper wrap(boolean contextmenu, String actiontype, TractionId cur, ViewActionDisplay disp, String urlextras) {
        return new Wrapper(contextmenu, actiontype, cur, disp, urlextras);
    }

    /**
     * Returns null when the view has no main entry. The wrapper's show() relies on that null.
     */
    public TractionId getCurrent(Scope scope) {
        Entry main = scope.getContext().getTractionView().getMainEntry();
        return main != null ? main.getTractionId() : null;
    }

    public String getActionType(Scope scope) {
        return scope.getContext().getTractionView().getMainEntry() != null
                ? "entry" : "view";
    }


    public static class Wrapper extends ViewActionDisplayWrapper {
        private TractionId cur = null;

        public Wrapper(boolean contextmenu, String actiontype, TractionId cur, ViewActionDisplay disp, String urlextras) {
            super(contextmenu, actiontype, cur, disp, urlextras);
            this.cur = cur;
        }

        public String getDisplayName() {
            return disp.getToolDisplayName();
        }

        public Icon getIcon() {
            return disp.getToolIcon();
        }

        /**
         * showToolMode is a bit mask. For example, 3 shows the action both with and without a main
         * entry, and 0 never shows it.
         */
        public boolean show() {
            // based on whether the main entry is present
            int mode = disp.showToolMode();

            // true if we have no current and the mode says view (2) OR
            //         we have a current, and the mode says entry (1)
            return (cur == null && (mode & 2) != 0) ||
                    (cur != null && (mode & 1) != 0);
        }

        /**
         * Tool actions never ask for a context menu, whatever the surrounding menu state is.
         */
        public boolean requiresContextMenu() {
            // always false
            return false;
        }

    }
}
