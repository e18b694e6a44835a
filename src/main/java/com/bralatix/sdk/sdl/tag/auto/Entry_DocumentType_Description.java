/*
 * Tag that writes the current entry's document type description to the output, writing nothing
 * when it is null and logging a warning instead of throwing on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DocumentType_Description
extends Tag
{
    public Entry_DocumentType_Description(Configuration configuration) {
        super(configuration);
    }

    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDocumentType()
                .getDescription());
        } catch (NullPointerException x) {
            // A null entry or document type in the getter chain ends up here, so the tag logs a
            // missing-object warning and writes nothing.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
