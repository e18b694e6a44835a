/*
 * Writes the description of the current entry's entry class during SDL tag evaluation, writing
 * nothing when it is null. Runtime failures are logged as warnings instead of being thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryClass_Description
extends Tag
{
    public Entry_EntryClass_Description(Configuration configuration) {
        super(configuration);
    }

    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getEntryClass()
                .getDescription());
        } catch (NullPointerException x) {
            // Covers a null current entry and a null entry class alike; this tag then writes
            // nothing.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            // Any other runtime failure is logged here too, so only an IOException can leave eval.
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
