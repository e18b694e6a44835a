/*
 * Supplies the view-level variant of the action loop in ViewActionsTag. Actions come from the
 * view's own action list, and every wrapper gets a null entry id and the type "view". A wrapper is
 * shown when its display says it shows for views.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Will iterate over the entire set of TractionViewActions that apply to the current
 * TractionView.  Will mark each as the current.ViewAction.
 */
public class ViewActionsView extends ViewActionsTag {
    public ViewActionsView(Configuration config) {
        super(config);
    }


    public ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view, Context context) {
        return view.getViewActionsForView(context);
    }

    public ViewActionDisplayWrapper wrap(boolean contextmenu, String actiontype, TractionId cur, ViewActionDisplay disp, String urlextras) {
        return new Wrapper(contextmenu, actiontype, cur, disp, urlextras);
    }

    /**
     * Always null, so wrappers never carry an entry id, even when the view has a main entry.
     */
    public TractionId getCurrent(Scope scope) {
        return null;
    }

    public String getActionType(Scope scope) {
        return "view";
    }



    public static class Wrapper extends ViewActionDisplayWrapper {

        public Wrapper(boolean contextmenu, String actiontype, TractionId cur, ViewActionDisplay disp, String urlextras) {
            super(contextmenu, actiontype,cur, disp, urlextras);
        }

        public String getDisplayName() {
            return disp.getViewDisplayName();
        }

        public Icon getIcon() {
            return disp.getViewIcon();
        }

        /**
         * ViewActionsTag drops any wrapper returning false here before the skip and max attributes
         * are applied.
         */
        public boolean show() {
            return disp.showForView();
        }
    }
}
