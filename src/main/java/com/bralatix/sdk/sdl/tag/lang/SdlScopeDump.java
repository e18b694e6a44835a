package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Produces a text representation of the entire content of the current
 * scope. No argument validation is performed, so all arguments will be ignored.
 * <p>
 * Use this to debug the value of a scope at runtime.
 */
public class SdlScopeDump extends Tag {

    public SdlScopeDump(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Attributes are never read, so any given on the tag have no effect on the output.
        out.println(getScopeContents(scope));
    }

    /**
     * Shared with other callers so the dump text comes from one place; the content is whatever the
     * scope's toString produces.
     */
    public static final String getScopeContents(Scope scope) {
        return scope.toString();
    }
}
