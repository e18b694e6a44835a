/*
 * Writes the section id of the current file's entry. If the file or entry is missing, or a runtime
 * error occurs, it logs a warning and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_EntryTractionId_SectionId extends Tag
{
    public File_EntryTractionId_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope scope, final PrintWriter out )
            throws IOException
    {
        try
        {
            // Reads the entry's own section id, not the original's. A null id writes nothing.
            final String value = scope.getCurrentFile().getEntryTractionId().getSectionId();

            write_if_not_null( out, value );
        }
        catch( final NullPointerException nex )
        {
            // Output is written only after the value is fetched, so a failed lookup leaves nothing
            // partial in out.
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }
    }
}
