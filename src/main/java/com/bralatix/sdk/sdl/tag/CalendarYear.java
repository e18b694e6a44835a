/*
 * A template tag that writes a fixed label to the output whenever it is evaluated.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class CalendarYear extends Tag {
    public CalendarYear(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope s, PrintWriter out) throws IOException {
        // The scope is never read, so the output is the literal CalendarYear plus a line separator
        // in every context.
        out.println("CalendarYear");
    }
}
