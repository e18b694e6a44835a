/*
 * Writes the latest value that the current entry's version id's original reports for the scope's
 * context to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Original_Latest extends Tag
{
    public Entry_VersionId_Original_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // When the entry, version id or original is null, a NullPointerException is thrown
            // while the argument is being built, before write_if_not_null runs, so the first catch
            // logs a missing object and nothing is written.
            write_if_not_null ( out_ , String . valueOf ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getLatest ( scope_ . getContext ( ) ) ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
