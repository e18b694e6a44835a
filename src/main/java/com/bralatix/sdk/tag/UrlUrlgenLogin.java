package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate a login link. Example:
 * 
 * <code>
 *   <form action="${{urlgen.login return=${traction.url}}}">
 * </code>
 * 
 * @attr return the url to return to; by default the current url
 */
public class UrlUrlgenLogin extends Tag {

    /*
     * attribute
     */
    public static final String ATTR_RETURN = "return";

    public UrlUrlgenLogin(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        /*
         * Without a return attribute, return to the current url
         */
        String url = getAttributeValue(ATTR_RETURN, scope, null);
        // A return attribute that is present, even if empty, is used as given; only a missing one
        // falls back to the context url.
        if (url == null) {
            url = scope.getContext().getUrl().toString();
        }
        out.print(scope.getCurrentUrlGenerator().login(url, getMessage(scope)));
    }

    /**
     * Subclasses override this to supply a message; this class always passes null.
     */
    protected FormattedMessage getMessage(Scope scope) {
        // no message
        return null;
    }

}
