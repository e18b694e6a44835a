/*
 * Writes the URL of the original behind the current entry's updated entry, building it with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/URL
 */
public final class Entry_EntryUpdated_Original_URL extends Tag
{
   @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // IOException is not caught, because only runtime exceptions are handled here, so an
            // I/O failure passes to the caller as eval declares.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getURL(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
