/*
 * Opens the collector as a tool window for signed-in users. The display supplies a fixed window
 * name, the collector URL shared with CollectAdd, and window features built from user-agent
 * properties. The handler redirects to that same URL, so the link and the redirect land on the
 * same page. Visitors never see the tool.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Collector tool action (using modern_collector_window_features from user agent).
 * 
 */
public class ShowCollector extends ViewAction {

    /**
     * Display mode for opening the collector as a tool.
     */
    protected class ShowCollectorDisplay extends ToolViewActionDisplay {

        public ShowCollectorDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public int showToolMode() {
            // Visitors get 0, which sets no tool mode bit, while any other user gets -1, which has
            // every bit set.
            return context.getUser().isVisitor() ? 0 : -1;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.WindowViewActionDisplay#getWindowName()
         */
        @Override
        public String getWindowName() {
            // Explicitly name the Collector window.
            return "CollectorWindow";
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.WindowViewActionDisplay#getWindowUrl()
         */
        @Override
        public String getWindowUrl() {
            // The URL constant is shared with CollectAdd, so the window and the redirect both open
            // the same collector page.
            return CollectAdd.COLLECTOR_URL;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.WindowViewActionDisplay#getWindowFeatures()
         */
        @Override
        public String getWindowFeatures() {
            // Each of the three properties can differ per user agent.
            UserAgent ua = context.getUserAgent();
            // The "'+" and "+'" close and reopen a quoted script string, so the size and position
            // are computed in the browser. For example, features "a=1", width 400 and height 300
            // yield "a=1'+getSizeAndPosition(400,300)+'", which works only inside a single-quoted
            // script string.
            return ua.getProperty("modern_collector_window_features") + "'+getSizeAndPosition("
                    + ua.getProperty("modern_collector_window_width") + ","
                    + ua.getProperty("modern_collector_window_height") + ")+'";
        }

    }

    protected class ShowCollectorHandler extends RedirectViewActionHandler {

        public ShowCollectorHandler(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionHandler#getRedirectUrl()
         */
        @Override
        protected final String getRedirectUrl() {
            // Redirects to the same collector URL the display opens.
            return CollectAdd.COLLECTOR_URL;
        }
    }

    /**
     * @param config the config details
     */
    public ShowCollector(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new ShowCollectorDisplay(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new ShowCollectorHandler(context);
    }

}
