/*
 * Writes the key of the project belonging to the current entry's updated entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project/Key
 */
public final class Entry_EntryUpdated_Project_Key extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // A null updated entry or project raises the NullPointerException logged below, and
            // nothing is written.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getProject().getKey());
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            // Other runtime failures are logged under a fixed message, and the method still
            // returns normally.
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
