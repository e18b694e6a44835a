/*
 * Writes the fqedate value from the request context's URL to the output, passing it through
 * printIfNotEmpty rather than printing it directly.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FQEdate extends Tag {
    public FQEdate(Configuration info) {
        super(info);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();
        printIfNotEmpty(out, context.getUrl().getFqedate());
    }
}
