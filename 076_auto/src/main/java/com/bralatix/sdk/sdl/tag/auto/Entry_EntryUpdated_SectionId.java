/*
 * Writes the section id of the current entry's updated entry, obtained without a journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/SectionId
 */
public final class Entry_EntryUpdated_SectionId extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // The id is passed straight through, with no empty-string concatenation, so
            // write_if_not_null receives a null id as null.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getSectionId());
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
