/*
 * Writes the status of the original behind the current entry's updated entry as text, resolving it
 * with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Status
 */
public final class Entry_EntryUpdated_Original_Status extends Tag
{
   @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Concatenating with an empty string converts the status, whatever its type, to a
            // String.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getStatus(scope.getContext()) + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
