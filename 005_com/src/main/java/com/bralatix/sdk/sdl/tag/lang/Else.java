package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sdl tag that does nothing inside an if tag
 *
 *
 */
public final class Else extends Tag {

    /**
     * Else only marks the split in ConditionalTag; its own output is always empty.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // do nothing
    }

}
