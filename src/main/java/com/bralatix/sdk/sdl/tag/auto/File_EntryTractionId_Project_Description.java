/*
 * Writes the description of the project linked to the current file, looked up with the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Project_Description extends Tag
{
    public File_EntryTractionId_Project_Description(Configuration configuration) {
        super(configuration);
    }

    /**
     * An IOException is checked and is not a RuntimeException, so it passes neither catch and
     * leaves eval, as the throws clause allows.
     */
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            // Each getter in the chain runs in order, and a null at any step throws
            // NullPointerException, which goes to logMissingObjectWarning with nothing written.
            String value = scope
                .getCurrentFile()
                .getEntryTractionId()
                .getProject()
                .getDescription(
                    scope.getContext());

            write_if_not_null(out, value);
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
