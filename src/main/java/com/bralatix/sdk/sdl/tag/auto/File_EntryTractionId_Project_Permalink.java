/*
 * Writes the permalink of the project linked to the current file, which the project builds from
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Project_Permalink extends Tag
{
    public File_EntryTractionId_Project_Permalink(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            // Only a thrown exception stops output here; a null permalink is handed to
            // write_if_not_null like any other value.
            String value = scope
                .getCurrentFile()
                .getEntryTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator());

            write_if_not_null(out, value);
        }
        catch( NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
