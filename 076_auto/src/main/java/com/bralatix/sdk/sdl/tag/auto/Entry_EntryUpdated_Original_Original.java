/*
 * Writes, as text, the value found by following the current entry to its updated entry, then to
 * that entry's original and that one's original in turn.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Original
 */
public final class Entry_EntryUpdated_Original_Original extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // The empty-string concatenation turns any result, even null, into a String.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getOriginal() + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
