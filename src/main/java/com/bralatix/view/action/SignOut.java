/*
 * Offers a sign-out tool to signed-in users. The display shows the tool only when the user is not
 * a visitor and the auth provider allows a sign-out link for this request. It returns null item,
 * entry and view names, so only the tool label is given. That label gains the user's name for
 * users without the user setup permission. The display's window URL and the handler's redirect
 * both come from the logout URL generator, so they lead to the same page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import tsi.auth.AuthProvider;

public class SignOut extends ViewAction {

    private final class SignOutDisplay extends ToolViewActionDisplay {

        public SignOutDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public int showToolMode() {
            // The opposite of SignIn's check: visitors never see the tool, and signed-in users see
            // it only when the auth provider permits a sign-out link. Returns -1 (every bit set)
            // when shown and 0 otherwise.
            if (!context.getUser().isVisitor() && AuthProvider.showSignOutLink(context.getRequest())) {
                return -1;
            }
            return 0;
        }

        /**
         * @see com.bralatix.sdk.view.ViewActionDisplay#getItemDisplayName()
         */
        @Override
        public String getItemDisplayName() {
            // Null item, entry and view names leave the tool label as the only name this display
            // gives.
            return null;
        }

        /**
         * @see com.bralatix.sdk.view.ViewActionDisplay#getEntryDisplayName()
         */
        @Override
        public String getEntryDisplayName() {
            return null;
        }

        /**
         * @see com.bralatix.sdk.view.ViewActionDisplay#getViewDisplayName()
         */
        @Override
        public String getViewDisplayName() {
            return null;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#getToolDisplayName()
         */
        @Override
        public String getToolDisplayName() {
            // The base label comes from the core localized resource key for sign-out.
            String ret = i18n.core("action_SignOut_tool");
            // Users lacking the user setup permission get their own name appended in parentheses
            // after the label, while users who hold it see the bare label.
            if (!context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP)) {
                ret += " (" + context.getUser().getName() + ")";
            }
            return ret;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowUrl()
         */
        @Override
        public String getWindowUrl() {
            // Logout URL, the same one the handler redirects to.
            return context.getUrl().getUrlGenerator().logout();
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowName()
         */
        @Override
        public String getWindowName() {
            // No window name is supplied for the sign-out window.
            return null;
        }

    }

    private final class SignOutHandler extends RedirectViewActionHandler {

        public SignOutHandler(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionHandler#getRedirectUrl()
         */
        @Override
        protected final String getRedirectUrl() {
            // Redirects to the same logout URL the display links to.
            return context.getUrl().getUrlGenerator().logout();
        }
    }

    public SignOut(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new SignOutDisplay(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new SignOutHandler(context);
    }

}
