/*
 * Writes the permalink of the project belonging to the current entry's updated entry, building it
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project/Permalink
 */
public final class Entry_EntryUpdated_Project_Permalink extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // The URL generator is taken from the scope on each call, and the tag keeps no state
            // of its own between evaluations.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getProject().getPermalink(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
