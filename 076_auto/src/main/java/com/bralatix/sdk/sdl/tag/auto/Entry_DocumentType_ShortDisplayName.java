/*
 * Writes the short display name of the current entry's document type via write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DocumentType_ShortDisplayName
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDocumentType()
                .getShortDisplayName());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            // Catches every other unchecked failure, such as one raised inside
            // getShortDisplayName, and reports it with a fixed message through logWarning.
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
