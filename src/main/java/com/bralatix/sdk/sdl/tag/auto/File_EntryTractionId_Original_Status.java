/*
 * Writes the status of the original object reached from the current file, asking getStatus with
 * the scope's context, and writes it as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_Status extends Tag
{
    public File_EntryTractionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            Object value = scope.getCurrentFile().getEntryTractionId().getOriginal().getStatus(scope.getContext());

            // String.valueOf turns a null status into the four-letter text null, so in that case
            // write_if_not_null receives a non-null string.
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
