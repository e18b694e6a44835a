/*
 * Adds a tool that takes a logged-in user to their own preferences page. The display link and the
 * handler redirect build the same userPreferences URL for the current user, so a change to the
 * target has to be made in both places.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/*
* Menu item for opening the preferences of the currently logged in user.
*/
public class MyAccount extends ViewAction {

    private final class MyAccountDisplay extends ToolViewActionDisplay {

        public MyAccountDisplay(Context context) {
            super(context);
        }

        /**
         * Returns 0 for visitors. Other users get -1 only when they hold the USER_SETUP
         * permission, and 0 otherwise.
         */
        @Override
        public int showToolMode() {
            if (context.getUser().isVisitor()) {
                return 0;
            }
            else {
                if (context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP)) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        }

        /**
         * Appends the user's name in parentheses, so the label is the localized text, a space,
         * then "(name)".
         */
        @Override
        public String getToolDisplayName() {
            return i18n.core("action_MyAccount_tool") +
                " (" + context.getUser().getName() + ")";
        }

        @Override
        public String getWindowUrl() {
            return context.getUrl().getUrlGenerator().userPreferences(context.getUser());
        }

        @Override
        public String getWindowName() {
            return null;
        }
    }

    /**
     * Handles a request for the action by redirecting to the same preferences URL that the display
     * links to.
     */
    private final class MyAccountHandler extends RedirectViewActionHandler {

        public MyAccountHandler(Context context) {
            super(context);
        }

        @Override
        protected final String getRedirectUrl() {
            return context.getUrl().getUrlGenerator().userPreferences(context.getUser());
        }

    }

    public MyAccount(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new MyAccountDisplay(context);
    }
    
    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new MyAccountHandler(context);
    }

}
