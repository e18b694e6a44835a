package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Basic hello world tag for getting started.
 *
 */
public class HelloWorld extends Tag {

    /**
     * Writes fixed text and ignores the scope and attributes.
     */
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // say hello
        out.print("Hello World!");
    }
    
}
