/*
 * Offers a tool that sends server administrators to the server setup form. The display shows the
 * tool only when the security check for server administrators passes. Both the display's window
 * URL and the handler's redirect URL come from the same server setup URL generator call, so the
 * link and the redirect always lead to the same page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Administrator action that sends to the server admin form.
 * 
 *
 */
public class ServerSetup extends ViewAction {

    protected class ServerSetupDisplay extends ToolViewActionDisplay {

        public ServerSetupDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public int showToolMode() {
            // Returns -1, which has every bit set, for server administrators, and 0, which sets no
            // tool mode bit, for everyone else.
            return context.getSecurityManager().checkServerAdminQ() ? -1 : 0;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#getToolDisplayName()
         */
        @Override
        public String getToolDisplayName() {
            // Tool label comes from the core localized resource key for this action.
            return i18n.core("action_ServerSetup_tool");
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowUrl()
         */
        @Override
        public String getWindowUrl() {
            return context.getUrl().getUrlGenerator().serverSetup();
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowName()
         */
        @Override
        public String getWindowName() {
            // No window name is given; this class does not set one for the target window.
            return null;
        }
    }

    protected class ServerSetupHandler extends RedirectViewActionHandler {

        public ServerSetupHandler(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionHandler#getRedirectUrl()
         */
        @Override
        protected final String getRedirectUrl() {
            // The handler redirects to the same place the display links to.
            return context.getUrl().getUrlGenerator().serverSetup();
        }
    }

    /**
     * @param config the config details for this instance
     */
    public ServerSetup(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new ServerSetupDisplay(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new ServerSetupHandler(context);
    }
}
