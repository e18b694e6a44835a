/*
 * Writes the share URL of the project linked to the current file, produced by getShareURL from the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Project_ShareURL extends Tag
{
    public File_EntryTractionId_Project_ShareURL(Configuration configuration) {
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
                .getShareURL(
                    scope.getCurrentUrlGenerator());

            write_if_not_null(out, value);
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            // Any other unchecked failure in the chain or in getShareURL is logged with a fixed
            // message and swallowed, so eval returns normally.
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
