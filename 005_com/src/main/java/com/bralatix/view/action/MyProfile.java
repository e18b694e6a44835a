/*
 * Adds a My Profile tool for signed-in users only. The display shows it to non-visitors holding
 * the user-setup permission and points it at the user details page. The handler redirects to that
 * same details URL. It mirrors My Account except for the target page and a label without the
 * user's name.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class MyProfile extends ViewAction {

    private static final class MyProfileDisplay extends ViewActionDisplay {
        public boolean showForItems() { return false; }
        public boolean showForEntries() { return false; }
        public boolean showForView() { return false; }
        
        /**
         * Visitors are refused before the permission check; both refusals return 0 and the allowed
         * case returns -1.
         */
        public int showToolMode() {
            if(context.getUser().isVisitor()) return 0; 
            if(!context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP)) return 0;
            return -1;
        }

        public String getItemDisplayName() {
            return null;
        }

        public String getEntryDisplayName() {
            return null;
        }

        public String getViewDisplayName() {
            return null;
        }

        /**
         * Unlike My Account, the label carries no user name.
         */
        public String getToolDisplayName() {
            return i18n.core("action_MyProfile_tool");
        }

        public String getWindowUrl() {
            return context.getUrl().getUrlGenerator().userDetails(context.getUser());
        }

        public String getWindowName() {
            return null;
        }
    };
    
    private static final class MyProfileHandler extends ViewActionHandler {
        /**
         * Uses the same generator call as getWindowUrl, so the link and the redirect reach the
         * same page.
         */
        public void execute() throws IOException {
            HttpResponse res = context.getHttpResponse();
            res.sendRedirect(context.getUrl().getUrlGenerator().userDetails(context.getUser()));
        }
    }

    @Override
    public boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new MyProfileDisplay();
    }

    @Override
    public ViewActionHandler createActionHandler() {
        return new MyProfileHandler();
    }
}
