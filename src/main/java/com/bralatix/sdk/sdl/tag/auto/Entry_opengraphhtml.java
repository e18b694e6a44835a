/*
 * Writes the current entry's Open Graph metadata as HTML into the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_opengraphhtml extends Tag {
    public Entry_opengraphhtml(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        runWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();

            // The scope's current URL generator is passed along so that the printed metadata can
            // contain URLs built for this context.
            currentEntry.printOpengraphMetadataHtml(out, scope.getCurrentUrlGenerator());
        });
    }
}
