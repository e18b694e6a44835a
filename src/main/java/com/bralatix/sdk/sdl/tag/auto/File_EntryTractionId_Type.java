/*
 * Writes the type of the current file's entry as text. If the file or entry is missing, or another
 * runtime error occurs, it logs a warning instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Type extends Tag
{
    public File_EntryTractionId_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope scope, final PrintWriter out )
            throws IOException
    {
        try
        {
            // String.valueOf below turns a null type into the text "null" instead of leaving the
            // output empty.
            final Object value = scope.getCurrentFile().getEntryTractionId().getType();

            write_if_not_null( out, String.valueOf( value ) );
        }
        catch( final NullPointerException nex )
        {
            // A null type never reaches this handler, since String.valueOf accepts null. Only a
            // break in the chain or inside the getters does.
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
