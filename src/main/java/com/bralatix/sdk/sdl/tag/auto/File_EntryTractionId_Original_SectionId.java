/*
 * Evaluates a template tag by walking from the scope's current file through getEntryTractionId and
 * getOriginal to getSectionId, then hands the resulting string to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_Original_SectionId extends Tag
{
    public File_EntryTractionId_Original_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope scope, final PrintWriter out )
            throws IOException
    {
        try
        {
            // A null at any link of this chain throws NullPointerException, which the first catch
            // turns into a missing-object warning, so nothing is written for this tag.
            final String value = scope.getCurrentFile().getEntryTractionId().getOriginal().getSectionId();

            write_if_not_null( out, value );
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
