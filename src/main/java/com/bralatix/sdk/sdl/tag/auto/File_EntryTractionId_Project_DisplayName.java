/*
 * Writes the display name of the project linked to the current file; unlike the description, no
 * context is passed to this getter.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Project_DisplayName extends Tag
{
    public File_EntryTractionId_Project_DisplayName(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            String value = scope
                .getCurrentFile()
                .getEntryTractionId()
                .getProject()
                .getDisplayName();

            write_if_not_null(out, value);
        }
        catch( final NullPointerException nex )
        {
            // NullPointerException has to be caught ahead of RuntimeException, because putting the
            // broader catch first would make this narrower one unreachable, and the code would not
            // compile.
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
