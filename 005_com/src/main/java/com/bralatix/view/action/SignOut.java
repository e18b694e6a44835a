/*
 * Provides a sign-out tool. The display object decides when the tool appears and how it is
 * labelled, and the handler redirects the browser to the logout URL. The two factory methods at
 * the bottom create a new display or handler on each call.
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

import tsi.auth.AuthProvider;

public class SignOut extends ViewAction
{
    private static final class SignOutDisplay extends ViewActionDisplay
    {
        public boolean showForItems()
        {
            return false;
        }

        public boolean showForEntries()
        {
            return false;
        }

        public boolean showForView()
        {
            return false;
        }

        /**
         * Returns -1 only for a signed-in user who is not a visitor, and only when AuthProvider
         * also allows a sign-out link for this request. Otherwise it returns 0, so visitors never
         * get the tool. StatusChangeDisplay uses the same -1/0 pair for shown and hidden.
         */
        public int showToolMode()
        {
            if (!context.getUser().isVisitor() && AuthProvider.showSignOutLink(context.getRequest()))
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }

        public String getItemDisplayName()
        {
            return null;
        }

        public String getEntryDisplayName()
        {
            return null;
        }

        public String getViewDisplayName()
        {
            return null;
        }

        /**
         * Starts from the localized core label. Users without USER_SETUP permission also get their
         * own name appended in parentheses, as label plus " (name)".
         */
        public String getToolDisplayName()
        {
            String ret = i18n.core("action_SignOut_tool");
            if (!context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP))
            {
                ret += " (" + context.getUser().getName() + ")";
            }
            return ret;
        }

        /**
         * The window URL and the handler's redirect both come from the current URL's generator
         * logout(), so opening the tool and executing the action lead to the same place.
         */
        public String getWindowUrl()
        {
            return context.getUrl().getUrlGenerator().logout();
        }

        public String getWindowName()
        {
            return null;
        }
    }

    private static final class SignOutHandler extends ViewActionHandler
    {
        public void execute() throws IOException
        {
            HttpResponse res = context.getHttpResponse();
            res.sendRedirect(context.getUrl().getUrlGenerator().logout());
        }
    }

    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false;
    }

    public ViewActionDisplay createActionDisplay()
    {
        return new SignOutDisplay();
    }

    public ViewActionHandler createActionHandler()
    {
        return new SignOutHandler();
    }
}
