/*
 * Writes the type of the original behind the current entry's updated entry as text, and logs
 * lookup failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Type
 */
public final class Entry_EntryUpdated_Original_Type extends Tag
{
   @Override
   final public void eval(Scope scope, PrintWriter out) throws IOException
    {
        try {
            // Concatenation turns the result into a String, so a null type becomes the text null.
            write_if_not_null(out, scope.getCurrentEntry().getEntryUpdated().getOriginal().getType() + "");
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
