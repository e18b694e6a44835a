/*
 * Offers a sign-in tool to visitors. The display shows the tool only when the current user is a
 * visitor and the auth provider allows a sign-in link for this request. It labels the tool as
 * sign-in or register depending on whether self-registration is available. Both the display's
 * window URL and the handler's redirect use the login URL generated with null arguments, so they
 * lead to the same page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import tsi.auth.AuthProvider;

public class SignIn extends ViewAction {

    private final class SignInDisplay extends ToolViewActionDisplay {

        public SignInDisplay(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public int showToolMode() {
            // Both conditions must hold: a signed-in user never sees the tool, and a visitor sees
            // it only when the auth provider allows it for this request. Returns -1 (every bit
            // set) when shown and 0 otherwise.
            if (context.getUser().isVisitor() && AuthProvider.showSignInLink(context.getRequest())) {
                return -1;
            }
            return 0;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#getToolDisplayName()
         */
        @Override
        public String getToolDisplayName() {
            // Self-registration rules decide the label: when registration is available the label
            // covers registering too.
            if (context.getServer().getLoginRules().getSelfRegistrationRules(context).available()) {
                return i18n.core("action_SignIn_Register_tool");
            }
            return i18n.core("action_SignIn_tool");
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowUrl()
         */
        @Override
        public String getWindowUrl() {
            // Login URL with both arguments null, the same call the handler uses.
            return context.getUrl().getUrlGenerator().login(null, null);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionDisplay#getWindowName()
         */
        @Override
        public String getWindowName() {
            // No window name is supplied for the sign-in window.
            return null;
        }
    }

    private final class SignInHandler extends RedirectViewActionHandler {

        public SignInHandler(Context context) {
            super(context);
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.RedirectViewActionHandler#getRedirectUrl()
         */
        @Override
        protected final String getRedirectUrl() {
            // Redirects to the same login URL the display links to.
            return context.getUrl().getUrlGenerator().login(null, null);
        }
    }

    public SignIn(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new SignInDisplay(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new SignInHandler(context);
    }

}
