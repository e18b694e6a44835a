/*
 * Carries out the sign-in action by redirecting the response to the login URL, built exactly as
 * SignInDisplay's window URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class SignInHandler extends ViewActionHandler
{
    public SignInHandler()
    {
    }

    public void execute() throws IOException
    {
        TractionResponse res = context.getResponse();
        res.sendRedirect(context.getUrl().getUrlGenerator().login(null, null));
    }
}
