/*
 * Writes the full name of the current entry's published-version author, handing the chained getter
 * calls as a lambda to the inherited writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_FullName extends Tag {

    public Entry_PublishedVersionAuthor_FullName(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().getFullName();
        });
    }

}
