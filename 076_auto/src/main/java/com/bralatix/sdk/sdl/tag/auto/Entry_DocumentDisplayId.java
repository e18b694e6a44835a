/*
 * Emits the current entry's document display id through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DocumentDisplayId
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDocumentDisplayId());
        } catch (NullPointerException x) {
            // This catch must come before the RuntimeException catch, because the broader type
            // listed first would make this narrower clause unreachable and fail compilation.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
