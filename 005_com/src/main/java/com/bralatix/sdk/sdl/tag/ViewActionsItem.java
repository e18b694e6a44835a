/*
 * Supplies the item-specific parts to ViewActionsTag: the item view actions of the TractionView,
 * the scope's current item as the target, the fixed action type "item", and a Wrapper whose
 * display name, icon and visibility come from the item variants of ViewActionDisplay.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

public class ViewActionsItem extends ViewActionsTag {
    public ViewActionsItem(Configuration config) {
        super(config);
    }


    @Override
    public ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope, final TractionView view, final Context context) {
        return view.getViewActionsForItems(context);
    }

    @Override
    public ViewActionDisplayWrapper
            wrap(final boolean contextmenu, final String actiontype, final TractionId cur, final ViewActionDisplay disp, final String urlExtras) {
        // Without a current item there is nothing for the action to act on, so null is returned in
        // place of a wrapper.
        if (cur == null) {
            return null;
        }
        return new Wrapper(contextmenu, actiontype, cur, disp, urlExtras);
    }

    /**
     * Each method delegates to the item-specific getter of the shared disp; show() reflects only
     * showForItems(), not the current item itself.
     */
    public static class Wrapper extends ViewActionDisplayWrapper {

        public Wrapper(final boolean contextmenu, final String actiontype, final TractionId cur, final ViewActionDisplay disp, final String urlExtras) {
            super(contextmenu, actiontype, cur, disp, urlExtras);
        }

        @Override
        public String getDisplayName() {
            return this.disp.getItemDisplayName();
        }

        @Override
        public Icon getIcon() {
            return this.disp.getItemIcon();
        }

        @Override
        public boolean show() {
            return this.disp.showForItems();
        }
    }

    @Override
    public TractionId getCurrent(final Scope scope) {
        // Yields null when the scope has no current item; a null passed on to wrap produces no
        // wrapper.
        final Item cur = scope.getCurrentItem();
        return cur != null ? cur.getTractionId() : null;
    }

    @Override
    public String getActionType(final Scope scope) {
        return "item";
    }
}
