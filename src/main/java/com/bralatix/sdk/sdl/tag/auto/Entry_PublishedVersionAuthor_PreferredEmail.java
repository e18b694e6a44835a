/*
 * Writes the preferred email of the current entry's published-version author through Tag's
 * writeNonEmptyWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_PublishedVersionAuthor_PreferredEmail extends Tag {

    public Entry_PublishedVersionAuthor_PreferredEmail(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) {
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {
            // Unlike the other author getters here, this one needs the scope's context, taken from
            // the same Scope that was passed to eval.
            return scope.getCurrentEntry().getPublishedVersionAuthor().getPreferredEmail(scope.getContext());
        });
    }

}
