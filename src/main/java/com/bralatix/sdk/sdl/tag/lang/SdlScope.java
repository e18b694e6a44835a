package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Create a new scope. Any tags between the start and end tag will be
 * contained in the new scope.
 * <p>
 * Child tags and any nested sdl scope tags will be contained in the new scope.
 */
public final class SdlScope extends Tag {

    public SdlScope(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The new scope is created per evaluation, so variables set by children are dropped once
        // this tag finishes and never leak into the enclosing scope.
        evalChildren(scope.create(this), out);
    }
}
