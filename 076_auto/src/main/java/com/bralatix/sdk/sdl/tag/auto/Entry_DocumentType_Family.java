/*
 * Outputs the family of the current entry's document type through write_if_not_null, with the same
 * chain-and-catch shape as the other document type tags.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DocumentType_Family
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDocumentType()
                .getFamily());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            // Any other runtime failure is logged with a fixed message and is not rethrown.
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
