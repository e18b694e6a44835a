/*
 * Adds a My Account tool for signed-in users only. The display shows it to non-visitors holding
 * the user-setup permission, labels it with the user's name, and links to the user preferences
 * page. The handler redirects to the same preferences URL, so the link and the handler lead to one
 * page.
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

public class MyAccount extends ViewAction {

    private static final class MyAccountDisplay extends ViewActionDisplay {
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
        public String getItemDisplayName() { return null; }
        public String getEntryDisplayName() { return null; }
        public String getViewDisplayName() { return null; }
        /**
         * The localized label is followed by a space and the user's name in parentheses.
         */
        public String getToolDisplayName() {
            return i18n.core("action_MyAccount_tool") + " (" + context.getUser().getName() + ")";
        }
        public String getWindowUrl() { return context.getUrl().getUrlGenerator().userPreferences(context.getUser()); }
        public String getWindowName() { return null; }
    };
    
    private static final class MyAccountHandler extends ViewActionHandler {
        /**
         * Builds the URL the same way as getWindowUrl, so a followed link and a handled request
         * end at the same preferences page.
         */
        public void execute() throws IOException {
            HttpResponse res = context.getHttpResponse();
            res.sendRedirect(context.getUrl().getUrlGenerator().userPreferences(context.getUser()));
        }
    }

    @Override
    public boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new MyAccountDisplay();
    }

    @Override
    public ViewActionHandler createActionHandler() {
        return new MyAccountHandler();
    }
}
