/*
 * Carries out the sign-out action by redirecting the response to the logout URL, the same one
 * SignOutDisplay opens.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class SignOutHandler extends ViewActionHandler
{
    public SignOutHandler()
    {
    }

    public void execute() throws IOException
    {
        TractionResponse res = context.getResponse();
        res.sendRedirect(context.getUrl().getUrlGenerator().logout());
    }
}
