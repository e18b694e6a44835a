/*
 * Prints a login URL from the current URL generator, built from a return URL and a message that
 * subclasses can supply.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

public class UrlUrlgenLogin extends Tag {

    public static final String ATTR_RETURN = "return";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Without a return attribute, the string form of the current context URL is the return
        // target.
        String url = getAttributeValue(ATTR_RETURN, scope, null);
        if (url == null) {
            url = scope.getContext().getUrl().toString();
        }

        out.print(scope.getCurrentUrlGenerator().login(url, getMessage(scope)));
    }
    
    /**
     * Returns null here. A subclass can override this to pass a message to login.
     */
    protected FormattedMessage getMessage(Scope scope) {
        return null;
    }
    
}
