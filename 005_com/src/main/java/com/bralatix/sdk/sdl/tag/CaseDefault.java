/*
 * Evaluates all of its children with the same scope and writer; it performs no test of its own.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class CaseDefault extends Tag {
    public CaseDefault(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope s, PrintWriter out) throws IOException {
        this.evalChildren(s, out);
    }
}
