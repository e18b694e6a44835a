/*
 * Evaluates its children every time it is itself evaluated, with no test of its own.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default case for a switch tag.
 */
public class CaseDefault extends Tag {
    
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        evalChildren(scope, out);
    }

}
