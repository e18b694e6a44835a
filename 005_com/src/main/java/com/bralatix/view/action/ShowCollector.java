/*
 * Opens the collector as a tool window for every user who is not a visitor. The display fixes the
 * window name to CollectorWindow and the URL to CollectAdd.COLLECTOR_URL, and builds the window
 * features from the user agent's properties. The handler redirects to the same COLLECTOR_URL, so
 * the tool and a direct request lead to the same place.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Displays the collector.
 */
public class ShowCollector extends ViewAction {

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

    protected static class ShowCollectorDisplay extends ViewActionDisplay {
        @Override public boolean showForItems() { return false; }
        @Override public boolean showForEntries() { return false; }
        @Override public boolean showForView() { return false; }

        /**
         * Returns 0 for visitors and -1 for everyone else.
         */
        @Override
        public int showToolMode() {
            // visitors do not get the collector tool
            return context.getUser().isVisitor() ? 0 : -1;
        }

        /**
         * Item, entry and view names are null because the show flags above keep the action out of
         * those places.
         */
        public String getItemDisplayName() { return null; }
        public String getEntryDisplayName() { return null; }
        public String getViewDisplayName() { return null; }

        @Override
        public String getWindowName() {
            return "CollectorWindow";
        }

        @Override
        public String getWindowUrl() {
            // Shares COLLECTOR_URL with CollectAdd and with the handler below, so the constant is
            // the one place to change the target.
            return CollectAdd.COLLECTOR_URL;
        }

        @Override
        public String getWindowFeatures() {
            // Builds a fragment meant to sit inside a single-quoted JavaScript string. The quote
            // is closed, getSizeAndPosition is called with the width and height, and the quote is
            // reopened. With features 'a=1,' and size 400 by 300 it yields
            // a=1,'+getSizeAndPosition(400,300)+'.
            UserAgent ua = context.getUserAgent();
            return ua.getProperty("modern_collector_window_features") +
                    "'+getSizeAndPosition(" +
                    ua.getProperty("modern_collector_window_width") + "," +
                    ua.getProperty("modern_collector_window_height") +
                    ")+'";
        }
    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new ShowCollectorDisplay();
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Handler

    protected static class ShowCollectorHandler extends ViewActionHandler {
        public void execute() throws IOException {
            HttpResponse res = context.getHttpResponse();
            // Redirects to the same URL that the display opens in its window.
            res.sendRedirect(CollectAdd.COLLECTOR_URL);
        }
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Factory

    public ViewActionHandler createActionHandler() {
        // Builds a new handler on each call.
        return new ShowCollectorHandler();
    }
}
