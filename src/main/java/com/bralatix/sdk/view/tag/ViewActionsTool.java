/*
 * Supplies the tool-style view actions. It takes them from the view's tool list and labels them
 * with tool names and icons. Whether a tool shows depends on whether the context view has a main
 * entry. The action type is "view" when that view shows multiple entries and "entry" otherwise.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

public class ViewActionsTool extends ViewActionsTag {

    public static class Wrapper extends ViewActionDisplayWrapper {

        /**
         * the current {@link TractionId} of the {@link Entry} we're enabling tools for
         */
        private final TractionId cur;

        public Wrapper(final String actiontype,
                final TractionId cur,
                final ViewActionDisplay disp,
                final String urlextras) {
            super(actiontype, cur, disp, urlextras);
            // The entry id is kept locally because show() decides visibility from whether it is
            // null.
            this.cur = cur;
        }

        /**
         * return the tool name
         */
        @Override
        public String getDisplayName() {
            return disp.getToolDisplayName();
        }

        /**
         * return the tool icon
         */
        @Override
        protected Icon getIconImpl() {
            return disp.getToolIcon();
        }

        /**
         * show based on the current state of the url
         */
        @Override
        public boolean show() {
            // Bit 2 allows showing when there is no current entry and bit 1 when there is one. For
            // example, mode 3 shows in both cases, 2 only without an entry, 1 only with an entry,
            // and 0 never.
            final int mode = disp.showToolMode();

            // bit 2 allows showing without a current entry, bit 1 with one
            return ((cur == null && (mode & 2) != 0)
            || (cur != null && (mode & 1) != 0));
        }

        @Override
        public boolean requiresContextMenu() {
            // Tools never require a context menu.
            return false;
        }

    }

    public ViewActionsTool(final Configuration configuration) {
        super(configuration);
    }

    @Override
    protected ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, final TractionView view) {
        return view.getViewActionsForTools();
    }

    @Override
    protected ViewActionDisplayWrapper wrap(final boolean hasContextMenu,
                                            final String actionTypeString,
                                            final TractionId currentEntryId,
                                            final ViewActionDisplay actionDisplay,
                                            final String urlExtrasString) {
        // hasContextMenu is ignored, because tool wrappers do not depend on a context menu.
        return new ViewActionsTool.Wrapper(actionTypeString, currentEntryId, actionDisplay, urlExtrasString);
    }

    @Override
    public TractionId getCurrent(final Scope scope) {
        // The id comes from the context's own view, not an "othertype" view. It is null when that
        // view has no main entry, which switches show() to bit 2.
        final Entry main = scope.getContext().getTractionView().getMainEntry();
        return (main != null) ? main.getTractionId() : null;
    }

    @Override
    public String getActionType(final Scope scope) {
        // Both getCurrent and this method read the context's view, independently of any
        // "othertype" override.
        return (scope.getContext().getTractionView().hasMultipleEntries() ? "view" : "entry");
    }
}
