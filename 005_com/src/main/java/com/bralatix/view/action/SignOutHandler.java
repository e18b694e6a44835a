package com.bralatix.view.action;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class SignOutHandler extends ViewActionHandler
{
    public SignOutHandler()
    {
    }

    public void execute() throws IOException
    {
        HttpResponse res = context.getHttpResponse();
        // Redirect to the logout URL; the handler renders nothing itself.
        res.sendRedirect(context.getUrl().getUrlGenerator().logout());
    }
}
