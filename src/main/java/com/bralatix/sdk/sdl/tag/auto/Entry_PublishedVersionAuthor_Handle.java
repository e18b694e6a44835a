/*
 * Writes the handle of the current entry's published-version author by giving the chained lookup
 * to Tag's writeNonEmptyWithDefaultErrorHandling helper as a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_Handle extends Tag {

    public Entry_PublishedVersionAuthor_Handle(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().getHandle();
        });
    }

}
