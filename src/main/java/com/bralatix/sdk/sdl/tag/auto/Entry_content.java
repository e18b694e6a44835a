/*
 * Renders the current entry into the output writer through its decorate method. While it runs, a
 * derived scope that exposes the tag's attributes as variables is made current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_content extends Tag {
    public Entry_content(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The Resource returned by changeCurrentScope is closed when the block exits, whether it
        // exits normally or by exception.
        try (Resource ignored = changeCurrentScope(createScopeWithAttributesAsVariables(scope))) {
            runIOOperationWithDefaultErrorHandling(scope, () -> {
                Entry currentEntry = scope.getCurrentEntry();

                // The decorate call can throw IOException, so it runs inside the IO-specific
                // error-handling wrapper.
                currentEntry.decorate(out);
            });
        }
    }
}
