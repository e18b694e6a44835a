/*
 * Prints the current journal's name straight to the output, with no attribute handling and no
 * check for a null or empty name.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class JournalName extends Tag {
    public JournalName(Configuration info) {
        super(info);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(scope.getContext().getJournal().getName());
    }
}
