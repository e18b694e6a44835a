/*
 * Writes the name of the current entry's class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryClass_Name
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getEntryClass().getName());
        } catch (NullPointerException x) {
            // This handler comes ahead of the RuntimeException handler because
            // NullPointerException is its subtype; in the reverse order this clause would be
            // unreachable.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
