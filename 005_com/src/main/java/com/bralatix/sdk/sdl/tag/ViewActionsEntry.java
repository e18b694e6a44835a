/*
 * Supplies the entry-specific parts to ViewActionsTag: the entry view actions of the TractionView,
 * the scope's current entry as the target, the fixed action type "entry", and a Wrapper whose
 * display name, icon and visibility come from the entry variants of ViewActionDisplay.
 */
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

public class ViewActionsEntry extends ViewActionsTag {
    public ViewActionsEntry(Configuration config) {
        super(config);
    }


    @Override
    public ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, final TractionView view, final Context context) {
        return view.getViewActionsForEntries(context);
    }

    @Override
    public ViewActionDisplayWrapper
            wrap(final boolean contextmenu, final String actiontype, final TractionId cur, final ViewActionDisplay disp, final String urlExtras) {
        // Without a current entry there is nothing for the action to act on, so null is returned
        // in place of a wrapper.
        if (cur == null) {
            return null;
        }
        return new Wrapper(contextmenu, actiontype, cur, disp, urlExtras);
    }

    /**
     * Each method delegates to the entry-specific getter of the shared disp; show() reflects only
     * showForEntries(), not the current entry itself.
     */
    public static class Wrapper extends ViewActionDisplayWrapper {

        public Wrapper(final boolean contextmenu, final String actiontype, final TractionId cur, final ViewActionDisplay disp, final String urlextras) {
            super(contextmenu, actiontype, cur, disp, urlextras);
        }

        @Override
        public String getDisplayName() {
            return this.disp.getEntryDisplayName();
        }

        @Override
        public Icon getIcon() {
            return this.disp.getEntryIcon();
        }

        @Override
        public boolean show() {
            return this.disp.showForEntries();
        }
    }

    @Override
    public TractionId getCurrent(final Scope scope) {
        // Yields null when the scope has no current entry; a null passed on to wrap produces no
        // wrapper.
        final Entry cur = scope.getCurrentEntry();
        return cur != null ? cur.getTractionId() : null;
    }

    @Override
    public String getActionType(final Scope scope) {
        return "entry";
    }
}
