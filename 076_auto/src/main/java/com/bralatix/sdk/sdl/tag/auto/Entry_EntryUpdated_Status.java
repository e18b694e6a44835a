/*
 * Writes, as text, the status of the current entry's updated entry, fetched for the current
 * journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Status
 */
public final class Entry_EntryUpdated_Status extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // No context is passed to getStatus here, unlike in the Original Status tag, and
            // concatenation then makes the status a String.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getStatus() + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
