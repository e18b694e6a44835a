/*
 * Adds a tool that jumps to the current user's own profile details. It uses the same visibility
 * rule as the account tool, so only non-visitors holding USER_SETUP get -1. Only a tool label is
 * given, and the item, entry and view names are null. The display link and the handler redirect
 * both build userDetails for the current user, so they must be kept in step.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * This object is a small menu item for jumping to the currently logged in user profile.
 */
public class MyProfile extends ViewAction {

    private final class MyProfileDisplay extends ToolViewActionDisplay {

        public MyProfileDisplay(Context context) {
            super(context);
        }

        @Override
        public int showToolMode() {
            // Visitors always get 0, and other users get -1 only when they hold the USER_SETUP
            // permission.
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
         * The item, entry and view labels all return null, so this class supplies only the tool
         * label.
         */
        @Override
        public String getItemDisplayName() {
            return null;
        }

        @Override
        public String getEntryDisplayName() {
            return null;
        }

        @Override
        public String getViewDisplayName() {
            return null;
        }

        @Override
        public String getToolDisplayName() {
            return i18n.core("action_MyProfile_tool");
        }

        @Override
        public String getWindowUrl() {
            return context.getUrl().getUrlGenerator().userDetails(context.getUser());
        }

        @Override
        public String getWindowName() {
            return null;
        }
    }

    /**
     * Handles a request for the action by redirecting to the same user-details URL that the
     * display links to.
     */
    private final class MyProfileHandler extends RedirectViewActionHandler {

        public MyProfileHandler(Context context) {
            super(context);
        }

        @Override
        protected final String getRedirectUrl() {
            return context.getUrl().getUrlGenerator().userDetails(context.getUser());
        }

    }

    public MyProfile(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new MyProfileDisplay(context);
    }

    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new MyProfileHandler(context);
    }

}
