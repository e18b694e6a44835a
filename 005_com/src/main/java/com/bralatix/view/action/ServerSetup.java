/*
 * Offers server setup only as a tool, never for items, entries or the view. The display gives a
 * tool mode of -1 for server administrators and 0 for everyone else, and it opens the serverSetup
 * URL from the URL generator. The handler sends a redirect to that same URL, so the tool window
 * and a direct request both reach one page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Takes no configuration properties, and both factory methods build a new object on every call.
 */
public class ServerSetup extends ViewAction {

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Configuration

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
        // no configuration.
        return false;
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Display

    protected static class ServerSetupDisplay extends ViewActionDisplay {
        @Override public boolean showForItems() { return false; }
        @Override public boolean showForEntries() { return false; }
        @Override public boolean showForView() { return false; }

        /**
         * Uses -1 when checkServerAdminQ passes and 0 otherwise, the same pair of values that the
         * collector and sign-in tools use.
         */
        @Override
        public int showToolMode() {
            // tool is offered only to server administrators
            return context.getSecurityManager().checkServerAdminQ() ? -1 : 0;
        }

        public String getItemDisplayName() { return null; }
        public String getEntryDisplayName() { return null; }
        public String getViewDisplayName() { return null; }
        /**
         * Only the tool has a display name, taken from the core i18n key; the item, entry and view
         * names are null because those places never show the action.
         */
        public String getToolDisplayName() { return i18n.core("action_ServerSetup_tool"); }
        /**
         * Window URL and handler redirect both come from serverSetup(), so a change to that
         * generator method moves both.
         */
        public String getWindowUrl() { return context.getUrl().getUrlGenerator().serverSetup(); }
        public String getWindowName() { return null; }
    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new ServerSetupDisplay();
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Handler

    protected static class ServerSetupHandler extends ViewActionHandler {
        public void execute() throws IOException {
            HttpResponse res = context.getHttpResponse();
            // Redirects to the same URL that the display uses as its window URL.
            res.sendRedirect(context.getUrl().getUrlGenerator().serverSetup());
        }
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Factory

    public ViewActionHandler createActionHandler() {
        // Returns a fresh handler each time, and that handler keeps no state of its own.
        return new ServerSetupHandler();
    }
}
