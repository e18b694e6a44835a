/*
 * Else branch of an if element; evaluating it on its own writes nothing and changes no variables.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The else element of an if element.
 */
public final class Else extends Tag {
    public Else(Configuration config) {
        super(config);
    }


    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {}
}
