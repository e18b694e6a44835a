/*
 * Prints the count of the current entry's references returned by getReferences(2, 3); with no
 * entry it logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryUpdateCount extends Tag {

    /**
     * Needs a non-null entry; eval checks for one before calling.
     */
    public static final int getUpdateCount(Entry entry) {
        return entry.getReferences().getReferences(2, 3).size();
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }
        out.print(getUpdateCount(entry));
    }

}
