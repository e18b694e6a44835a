/*
 * Writes the attachments of the new entry in scope as one serialized property list string. If no
 * new entry is present, it logs a warning and writes nothing.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public final class EditAttachmentsEncoded extends Tag {

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewContentEntry.class);
            return;
        }

        out.print(ComplexPropertyList.getSerializationFromList(new ArrayList<>(newEntry
                                .getAttachments())));
    }
}
