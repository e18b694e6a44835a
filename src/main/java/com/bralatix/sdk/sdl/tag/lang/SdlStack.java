package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Produces a stack trace for the current location within the sdl tree. No
 * argument validation is performed, so all arguments will be ignored.
 * <p>
 * Use this to debug the location at runtime.
 */
public final class SdlStack extends Tag {

    /**
     * Builds the trace into a fresh buffer each call, so repeated calls never accumulate earlier
     * traces.
     */
    public static final String getSdlStackTrace(Scope scope) {
        StringBuilder stackbuffer = new StringBuilder();
        scope.buildStackTrace(stackbuffer);
        return stackbuffer.toString();
    }

    public SdlStack(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Attributes are ignored; the trace for the current scope is written followed by a line
        // break.
        out.println(getSdlStackTrace(scope));
    }
}
