/*
 * Writes the id of the current entry's published-version author through Tag's
 * writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_Id extends Tag {

    public Entry_PublishedVersionAuthor_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // The id is turned into text with String.valueOf before it reaches the helper.
            return String.valueOf(
                scope.getCurrentEntry().getPublishedVersionAuthor().getId()
            );
        });
    }

}
