/*
 * Offers moving an entry to another project, only as a GWT action. The display is shown for
 * entries and for the view, never for items, and only when the skin supports GWT actions and the
 * security manager allows the move. The entry comes from the scope or the view; without one, the
 * permission is checked with null ids and the labels fall back to the plain tool name. The GWT
 * properties name the "move" form and either preselect the entry or ask for the "smart" page
 * action.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * <code>Move</code> provides the user with the ability to move an entry to
 * another project, as permitted by the security manager of the SDK, through
 * a GWT action.
 */
public final class Move extends ViewAction {

    private final class Display extends AbstractViewActionDisplay {

        public Display(Context context) {
            super(context);
        }

        @Override
        public boolean showForItems() {
            // moving items is not offered
            return false;
        }

        @Override
        public final boolean showForEntries() {
            return canMove();
        }

        @Override
        public final boolean showForView() {
            return canMove();
        }

        @Override
        public final String getItemDisplayName() {
            return getEntryDisplayName();
        }

        /**
         * Names the entry's class in the label, for example the class display name in
         * "action_Move_entry"; with no entry it uses the generic tool label.
         */
        @Override
        public final String getEntryDisplayName() {
            Entry entry = getEntryFromScopeOrView();
            if(entry == null)
            {
                return getToolDisplayName();
            }
            return i18n.core("action_Move_entry",new String[]{
                        entry.getEntryClass().getDisplayName()
                });
        }

        @Override
        public final String getViewDisplayName() {
            return getToolDisplayName();
        }

        @Override
        public final String getToolDisplayName() {
            return i18n.core("action_Move");
        }

        /**
         * Checks skin support first, so the security manager is not asked at all when GWT actions
         * are unavailable.
         */
        private final boolean canMove() {
            if (!skinSupportsGwtActions()) {
                return false;
            }
            Entry entry = getEntryFromScopeOrView();
            if(entry == null) {
                // With no entry, the move permission is asked with both arguments null.
                return context.getSecurityManager().checkMoveQ(null, null);
            }
            else {
                return context.getSecurityManager().checkMoveQ(entry.getTractionId(),null);
            }
        }

        @Override
        public final boolean getUseGwtAction() {
            return true;
        }

        @Override
        protected final void setGwtActionProperties(GetPutProperty props) {
            SimpleProperties.saveString(props, "form", "move");
            Entry entry = getEntryFromScopeOrView();
            // With no entry nothing is preselected, and the form gets pageaction "smart".
            if (entry == null) {
                SimpleProperties.saveString(props,"pageaction","smart");
            }
            else {
                // Preselects the entry by its name under default_entries.
                SimpleProperties.saveString(props,"default_entries",entry.getTractionId().getName());
            }
            // Passes the request's "onsave" parameter through to the form when present, and leaves
            // it out when absent.
            String onsave = context.getUrl().getParameter("onsave");
            if (onsave != null) {
                SimpleProperties.saveString(props,"onsave",onsave);
            }
        }

    }

    /**
     * Constructs a new instance of <code>Move</code> to the specified
     * <code>Configuration</code> <code>object</code>
     */
    public Move(Configuration config) {
        super(config);
    }

    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    @Override
    public final ViewActionHandler createActionHandler(Context context) {
        // the action runs through the GWT action, so no handler is supported here
        return new UnsupportedViewActionHandler(context);
    }

}
