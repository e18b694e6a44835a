/*
 * Sends visitors to the login page. The display offers it only as a tool, with a tool mode of -1
 * when the user is a visitor and AuthProvider.showSignInLink allows the link for this request. The
 * tool name depends on whether self-registration is available. Both the window URL and the
 * handler's redirect come from login(null, null) on the URL generator.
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

import tsi.auth.AuthProvider;

/**
 * This view action redirects to the login page.
 */
public class SignIn extends ViewAction {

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

    private static final class SignInDisplay extends ViewActionDisplay {
        public boolean showForItems() { return false; }
        public boolean showForEntries() { return false; }
        public boolean showForView() { return false; }

        /**
         * Both conditions must hold for -1; a signed-in user, or a request where showSignInLink is
         * false, gets 0.
         */
        @Override
        public int showToolMode() {
            // only offered to visitors, and only when the sign in link is available.
            return context.getUser().isVisitor() &&
                    AuthProvider.showSignInLink(context.getRequest()) ?
                    -1 : 0;
        }

        public String getItemDisplayName() { return null; }
        public String getEntryDisplayName() { return null; }
        public String getViewDisplayName() { return null; }

        /**
         * Chooses the register wording when the server's self-registration rules report available
         * for this context, and the plain sign-in wording otherwise.
         */
        @Override
        public String getToolDisplayName() {
            if (context.getServer().getLoginRules().getSelfRegistrationRules(
                    context).available()) {
                return i18n.core("action_SignIn_Register_tool");
            } else {
                return i18n.core("action_SignIn_tool");
            }
        }

        @Override
        public String getWindowUrl() {
            // Passes null for both arguments, and the handler below builds its redirect with the
            // same call.
            return context.getUrl().getUrlGenerator().login(null, null);
        }
        @Override
        public String getWindowName() { return null; }
    }

    /**
     * Each call returns a new display.
     */
    public ViewActionDisplay createActionDisplay() {
        return new SignInDisplay();
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Handler

    private static final class SignInHandler extends ViewActionHandler {
        public void execute() throws IOException {
            HttpResponse res = context.getHttpResponse();
            // Redirects with the same login(null, null) URL that the display uses as its window
            // URL.
            res.sendRedirect(context.getUrl().getUrlGenerator().login(null, null));
        }
    }

    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    // Factory

    public ViewActionHandler createActionHandler() {
        // Each call returns a new handler, which holds no fields of its own.
        return new SignInHandler();
    }
}
