/*
 * Writes the name of the current entry's published-version author, supplied by a lambda to the
 * inherited writeNonEmptyWithDefaultErrorHandling helper of Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_Name extends Tag {

    public Entry_PublishedVersionAuthor_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().getName();
        });
    }

}
