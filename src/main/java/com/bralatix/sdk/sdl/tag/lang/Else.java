package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents the matched else tag in an if statement.
 */
public final class Else extends Tag {

    /**
     * Instantiates a new else.
     *
     * @param config the config
     */
    public Else(Configuration config) {
        // An else tag writes nothing itself.
        super(config);
    }

    /**
     * Evaluates this element wrt the provided {@link Scope}. There is no text
     * data in an ELSE block.
     */
    @Override
    public final void eval(Scope scope, PrintWriter writer) throws IOException {
    }

}
