/*
 * Writes the status of the current file's entry, as evaluated in the scope's context, converted to
 * text. Failed lookups are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Status extends Tag
{
    public File_EntryTractionId_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            // The status depends on the scope's context, and String.valueOf writes a null status
            // as the text "null".
            Object value = scope.getCurrentFile().getEntryTractionId().getStatus(scope.getContext());

            // The argument is always a non-null string by this point, so whenever the chain
            // succeeds, write_if_not_null is handed text to write.
            write_if_not_null( out, String.valueOf( value ) );
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
