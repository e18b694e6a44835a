package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This returns a URL for retrieving the (browser-dependent) JavaScript for the User Agent. See
 * {@link com.bralatix.sdk.UserAgent} for details.
 */
public class UserAgentJS extends Tag
{
    public UserAgentJS(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Prints only the URL; the script itself is fetched separately by the browser.
        out.print(scope.getContext().getUserAgent().getJavaScriptURL());
    }
}
