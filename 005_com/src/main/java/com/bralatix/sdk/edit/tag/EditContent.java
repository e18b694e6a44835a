/*
 * Prints the content of the new entry in scope, or logs a warning and prints nothing when there is
 * none. For an edit, the "format" attribute picks the content format, with the entry's own format
 * as the fallback. Other entry kinds print their content unchanged.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EditContent extends Tag {

    public static final String ATTR_FORMAT = "format";
    public static final String ATTR_ENCODE = "encode";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewContentEntry.class);
            return;
        }
        out.print(getContent(scope, newEntry));
    }

    protected String getContent(Scope scope, NewContentEntry newEntry) {
        String content;

        // Only edits take a format argument, so the "format" attribute has no effect on other
        // entry kinds.
        if (newEntry instanceof NewEdit) {
            final NewEdit edit = (NewEdit) newEntry;
            content = edit.getContent(getContentFormat(scope, newEntry));
        } else {
            content = newEntry.getContent();
        }

        return content;
    }

    private final NewContentEntry.ContentFormat getContentFormat(Scope scope, NewContentEntry newEntry) {
        String format = getAttributeValue(ATTR_FORMAT, scope);
        // The entry's current format is passed to fromString as the fallback value.
        return NewContentEntry.ContentFormat.fromString(format, newEntry.getContentFormat());
    }

}
