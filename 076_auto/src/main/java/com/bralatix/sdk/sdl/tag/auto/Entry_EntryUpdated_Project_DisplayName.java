/*
 * Writes the display name of the project belonging to the current entry's updated entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project/DisplayName
 */
public final class Entry_EntryUpdated_Project_DisplayName extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // The name goes to write_if_not_null as it is, with no string conversion, so a null
            // name is passed through as null.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getProject().getDisplayName());
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
