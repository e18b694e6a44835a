/*
 * Writes the display name of the current entry's published-version author; the three-step lookup
 * is wrapped in a lambda for Tag's writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_DisplayName extends Tag {

    public Entry_PublishedVersionAuthor_DisplayName(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().getDisplayName();
        });
    }

}
