package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * This tag's purpose is to get the encoding of a GwtRegionToken.  
 */
public abstract class GwtRegionTokenEncodingTag extends Tag {
    protected GwtRegionTokenEncodingTag(Configuration config) {
        super(config);
    }


    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public final void eval(Scope s, PrintWriter out) {
        // A null token means the tag prints nothing at all, not an empty or placeholder encoding;
        // subclasses rely on this to suppress output.
        GwtRegionToken token = getToken(s);
        if (token == null) return;
        out.print(token.getEncoding());
    }

    /**
     * Get the token in a subclass-specific manner.
     * 
     * @param s the scope to use when retrieving runtime state, if applicable
     * @return a valid token, or <code>null</code> if none is available.
     */
    protected abstract GwtRegionToken getToken(Scope s);

}
