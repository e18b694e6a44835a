/*
 * Writes the display name of the current entry's document type. A null anywhere from scope to
 * document type is logged by logMissingObjectWarning, and write_if_not_null is then never reached.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DocumentType_DisplayName
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDocumentType()
                .getDisplayName());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
