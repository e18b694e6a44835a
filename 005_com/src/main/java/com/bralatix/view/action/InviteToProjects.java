/*
 * Exposes an invite-people entry only as a tool; it is hidden from items, entries and views. Its
 * tool mode comes from the invite-people permission, and the handler adds no server-side step of
 * its own.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class InviteToProjects extends ViewAction {

    protected static class InviteToProjectsDisplay extends ViewActionDisplay { 

        /**
         * Returns -1 when the user may invite people and 0 otherwise; 0 is the refusal value the
         * displays in these actions share.
         */
        public final int showToolMode() {
            if(context.getSecurityManager().checkInvitePeopleQ()) {
                return -1;
            }
            return 0;
        }
        
        public final boolean showForItems() { return false; }
        public final boolean showForEntries() { return false; }
        public final boolean showForView() { return false; }        
    };

    protected static class InviteToProjectsHandler extends ViewActionHandler {
        public final void execute() throws IOException { 
        }
    }


    public boolean validateConfiguration(Configuration arg0, PrintWriter arg1) {
        return false;
    }

    public ViewActionDisplay createActionDisplay() {
        return new InviteToProjectsDisplay();
    }

    public ViewActionHandler createActionHandler() {
        return new InviteToProjectsHandler();
    }

}
