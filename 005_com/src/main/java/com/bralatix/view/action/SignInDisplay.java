/*
 * Builds the sign-in tool action: it is never placed on items, entries or the view, and it shows
 * as a tool only for visitors whose request lets the auth provider show a sign-in link, labelled
 * with a localized string and opening the login URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

import tsi.auth.AuthProvider;

class SignInDisplay extends ViewActionDisplay
{
    public SignInDisplay()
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
    	// Returns -1 only when the user is a visitor and AuthProvider.showSignInLink accepts this
    	// request; otherwise it returns 0.
    	return context.getUser().isVisitor() 
                && AuthProvider.showSignInLink(context.getRequest())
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
    	// When the server reports self-registration as available for this context, the combined
    	// sign-in and register label is used instead of the plain one.
    	if(context.getServer().getSelfRegistrationAvailable(context))
    	{
    		return i18n.core("action_SignIn_Register_tool");
    	}
    	return i18n.core("action_SignIn_tool");
    }

    public String getWindowUrl()
    {
    	// SignInHandler redirects to the same login URL, with both arguments null.
    	return context.getUrl().getUrlGenerator().login(null, null);
    }

    public String getWindowName()
    {
        return null;
    }
}
