package com.bralatix.gwt.tag;

import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Base SDL tag that prints the encoding of a GWT region token, if there is one.
 */
public abstract class GwtRegionTokenEncodingTag extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        GwtRegionToken token = getToken(scope);
        // Subclasses return null to print nothing.
        if (token == null) {
            return;
        }
        out.print(token.getEncoding());
    }

    protected abstract GwtRegionToken getToken(Scope scope);
}
