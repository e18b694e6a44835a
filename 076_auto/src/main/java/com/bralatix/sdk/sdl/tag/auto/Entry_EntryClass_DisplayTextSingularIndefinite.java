/*
 * Emits the indefinite singular display text of the current entry's class. Runtime exceptions from
 * any step of the chain are logged rather than propagated, while an IOException passes through the
 * throws clause.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryClass_DisplayTextSingularIndefinite
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getEntryClass()
                .getDisplayTextSingularIndefinite());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
