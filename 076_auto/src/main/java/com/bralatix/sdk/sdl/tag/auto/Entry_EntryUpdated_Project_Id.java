/*
 * Writes the id of the project belonging to the current entry's updated entry, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project/Id
 */
public final class Entry_EntryUpdated_Project_Id extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Concatenation with an empty string turns the id, whatever its type, into the String
            // handed to write_if_not_null.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getProject().getId() + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
