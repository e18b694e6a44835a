/*
 * Writes, as text, the previous version id of the current entry's updated entry, fetched for the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/PreviousVersionId
 */
public final class Entry_EntryUpdated_PreviousVersionId extends Tag
{
   @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Concatenation with an empty string makes a String from the id, so the value never
            // reaches write_if_not_null as null.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getPreviousVersionId() + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
