/*
 * Evaluating this tag triggers the sending of the current entry's attachments as a side effect,
 * and this method prints nothing itself.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_sendattachments extends Tag {
    public Entry_sendattachments(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        // don't use the out writer!
        runWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();

            // Runs inside the default error-handling wrapper, so a failure here is handled the
            // same way as in other tags.
            currentEntry.sendAttachments();
        });
    }
}
