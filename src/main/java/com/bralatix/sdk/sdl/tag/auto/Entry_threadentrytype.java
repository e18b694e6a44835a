/*
 * Prints the current entry's thread entry type as text, using the shared writer that only writes
 * non-empty values.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_threadentrytype extends Tag {
    public Entry_threadentrytype(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            Entry entry = scope.getCurrentEntry();
            // String.valueOf turns the type value into the string that the writer lambda must
            // return.
            return String.valueOf(entry.getThreadEntryType());
        });
    }
}
