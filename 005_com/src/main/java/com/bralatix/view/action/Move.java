/*
 * Offers a move action that runs only through a GWT move form. The display shows it on entries and
 * views when the skin supports GWT actions and the move check passes. It fills the GWT properties
 * with the form name, either the entry to move or a page-level fallback, and any onsave request
 * parameter. The handler refuses server-side execution, so the form is the only path.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public final class Move extends ViewAction {

    private static class Display extends ViewActionDisplay {
        
        public boolean showForItems() { return false; }
        public final boolean showForEntries() { return canMove(); }
        public final boolean showForView() { return canMove(); }
        
        public final String getItemDisplayName() { return this.getEntryDisplayName(); }        
        /**
         * Inserts the entry class's display name into action_Move_entry. With no entry in scope or
         * view, it falls back to the plain tool label.
         */
        public final String getEntryDisplayName() {
            Entry entry = this.getEntryFromScopeOrView();
            if(entry == null) return this.getToolDisplayName();
            return i18n.core("action_Move_entry", new String[] { entry.getEntryClass().getDisplayName() });
        }
        public final String getViewDisplayName() { return this.getToolDisplayName(); }
        public final String getToolDisplayName() { return i18n.core("action_Move"); }

        /**
         * Without an entry, the move check runs with null ids as a page-level check; otherwise it
         * is scoped to the entry's id.
         */
        private final boolean canMove() {
            if (!skinSupportsGwtActions()) return false;
            Entry entry = this.getEntryFromScopeOrView();
            if(entry == null) {
                return context.getSecurityManager().checkMoveQ(null, null);
            }
            return context.getSecurityManager().checkMoveQ(entry.getTractionId(), null);
        }           

        public final boolean getUseGwtAction() { return true; }
        protected final void setGwtActionProperties(GetPutProperty gwtActionProps) {
            SimpleProperties.saveString(gwtActionProps, "form", "move");
            
            // Point the move form to the entry we are moving
            Entry entry = this.getEntryFromScopeOrView();
            // With no entry, the form gets pageaction smart instead of a default entry name.
            if(entry == null) {
                SimpleProperties.saveString(gwtActionProps, "pageaction", "smart");
            } else {               
                SimpleProperties.saveString(gwtActionProps, "default_entries", entry.getTractionId().getName());
            }
            
            // The request's onsave parameter is passed on only when present.
            String onsave = context.getUrl().getParameter("onsave");
            if(onsave != null) {
                SimpleProperties.saveString(gwtActionProps, "onsave", onsave);
            }
        }
        
    }

    private static class Handler extends ViewActionHandler {
        
        public final void execute() throws IOException {
            // This action is only handled by the GWT Move form
            throw new UnsupportedOperationException();
        }
        
    }

    public final boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    public final ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    public final ViewActionHandler createActionHandler() {
        return new Handler();
    }

}
