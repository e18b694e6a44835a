/*
 * Prints a login URL from the current URL generator, passing a return URL and a message. The
 * "return" attribute supplies the return URL. Without it, the string form of the current context
 * URL is used. getMessage returns null here, and subclasses may override it to supply a message.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Computes the URL to a login page.
 *
 */
public class UrlUrlgenLogin extends Tag
{
    public UrlUrlgenLogin(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_RETURN = "return";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String url = getAttributeValue(ATTR_RETURN, scope, null);
        
        if (url == null)
            url = scope.getContext().getUrl().toString();

        out.print(scope.getCurrentUrlGenerator().login(url, getMessage(scope)));
    }

    protected FormattedMessage getMessage(Scope scope)
    {
        return (FormattedMessage)null;
    }
}
