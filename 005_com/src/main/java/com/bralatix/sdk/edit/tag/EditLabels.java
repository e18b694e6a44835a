/*
 * Prints the labels of the new entry in scope joined by single spaces; for example, labels a and b
 * print as "a b". When no new entry is present, it logs a warning and prints nothing.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class EditLabels extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewContentEntry.class);
            return;
        }

        out.print(StringUtil.join(newEntry.getLabels(), ' '));
    }
}
