/*
 * Prints the current entry's thread entry type name, using the shared writer that only writes
 * non-empty values.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_threadentrytypename extends Tag {
    public Entry_threadentrytypename(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            Entry entry = scope.getCurrentEntry();
            // The name is returned as is, so an empty name leads to no output.
            return entry.getThreadEntryTypeName();
        });
    }
}
