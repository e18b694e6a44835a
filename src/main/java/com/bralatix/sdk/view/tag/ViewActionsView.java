/*
 * Supplies view-level actions. It takes them from the view's action list for views, labels them
 * with view display names and icons, and lets each display's showForView decide visibility. No
 * current entry is passed, and the action type is always "view".
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

public class ViewActionsView extends ViewActionsTag {

    public static class Wrapper extends ViewActionDisplayWrapper {

        public Wrapper(final String actiontype,
                final TractionId cur,
                final ViewActionDisplay disp,
                final String urlextras) {
            super(actiontype, cur, disp, urlextras);
        }

        /**
         * return the view name
         */
        @Override
        public String getDisplayName() {
            return disp.getViewDisplayName();
        }

        /**
         * return the view icon
         */
        @Override
        protected Icon getIconImpl() {
            return disp.getViewIcon();
        }

        @Override
        public boolean show() {
            // Visibility depends only on the display, not on the entry or the URL.
            return disp.showForView();
        }
    }

    public ViewActionsView(final Configuration configuration) {
        super(configuration);
    }

    @Override
    protected ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, final TractionView view) {
        return view.getViewActionsForView();
    }

    @Override
    protected ViewActionDisplayWrapper wrap(final boolean hasContextMenu,
                                            final String actionTypeString,
                                            final TractionId currentEntryId,
                                            final ViewActionDisplay actionDisplay,
                                            final String urlExtrasString) {
        // hasContextMenu is ignored; currentEntryId is always null, as getCurrent returns.
        return new ViewActionsView.Wrapper(actionTypeString, currentEntryId, actionDisplay, urlExtrasString);
    }

    @Override
    public TractionId getCurrent(final Scope scope) {
        // View actions never carry a current entry.
        return null;
    }

    @Override
    public String getActionType(final Scope scope) {
        return "view";
    }
}
