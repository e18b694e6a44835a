package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple tag to let us generate the referring URL
 * 
 */
public final class RequestReferrer extends Tag {

    /**
     * Constructs the tag
     * @param config The configuration
     */
    public RequestReferrer(Configuration config) {
        super(config);
    }
	
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // The Referer header comes from the client, so it is HTML-escaped before output.
        out.print(StringEscapeUtils.escapeHtml4(StringUtils.defaultString(scope.getContext().getRequest().getHeader("referer"))));
    }
}
