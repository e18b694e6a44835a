/*
 * Emits the singular display text of the current entry's class through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryClass_DisplayTextSingular
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getEntryClass()
                .getDisplayTextSingular());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            // The exception is swallowed after logging, so eval returns normally instead of
            // aborting its caller.
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
