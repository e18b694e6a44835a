/*
 * Writes the type of the original object reached through the current file's getEntryTractionId,
 * converted to text, and logs a warning instead of failing when a link in the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_Type extends Tag
{
    public File_EntryTractionId_Original_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope scope, final PrintWriter out )
            throws IOException
    {
        try
        {
            final Object value = scope.getCurrentFile().getEntryTractionId().getOriginal().getType();

            // A null type becomes the string null through String.valueOf rather than being
            // skipped.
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
