/*
 * Writes the path of the current entry's updated entry, which is looked up with the scope's
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Path
 */
public final class Entry_EntryUpdated_Path extends Tag
{
   @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // This form of getEntryUpdated takes the journal request, whereas the Original and
            // Project tags call it with no argument.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getPath());
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
