package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides access to the referrer URL from the Referer header of the request.
 *
 */
public class RequestReferrer extends Tag {

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {

        // The Referer header comes from the client, so it is HTML-escaped before output.
        out.print(StringEscapeUtils.escapeHtml4(StringUtils.defaultString(scope.getContext().getRequest().getHeader("referer"))));
    }
}
