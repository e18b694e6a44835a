/*
 * Writes the URL of the original object reached from the current file, built with the scope's
 * current URL generator, and logs instead of failing when the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_URL extends Tag
{
    public File_EntryTractionId_Original_URL(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try
        {
            // Java evaluates the receiver chain before the argument, so a null earlier in the
            // chain stops evaluation before scope.getCurrentUrlGenerator is called.
            String value = scope
                .getCurrentFile()
                .getEntryTractionId()
                .getOriginal()
                .getURL(
                    scope.getCurrentUrlGenerator());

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
