/*
 * Builds the sign-out tool action, the counterpart of sign-in: it is never placed on items,
 * entries or the view, and it shows as a tool only for signed-in users whose request lets the auth
 * provider show a sign-out link, opening the logout URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

import tsi.auth.AuthProvider;

class SignOutDisplay extends ViewActionDisplay
{
    public SignOutDisplay()
    {
    }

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

    public int showToolMode()
    {
        // Returns -1 only for a user who is not a visitor when AuthProvider.showSignOutLink
        // accepts the request; visitors always get 0.
        return !context.getUser().isVisitor()
            && AuthProvider.showSignOutLink(context.getRequest())
            ? -1
            : 0;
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

    public String getToolDisplayName()
    {
        String ret = i18n.core("action_SignOut_tool");
        // Users without USER_SETUP permission get their name appended, so the label reads as the
        // localized sign-out text followed by " (name)"; users holding the permission see the bare
        // text.
        if (!context.getSecurityManager().checkPermissionQ(Permission.USER_SETUP))
        {
            ret += " (" + context.getUser().getName() + ")";
        }

        return ret;
    }

    public String getWindowUrl()
    {
        return context.getUrl().getUrlGenerator().logout();
    }

    public String getWindowName()
    {
        return null;
    }
}
