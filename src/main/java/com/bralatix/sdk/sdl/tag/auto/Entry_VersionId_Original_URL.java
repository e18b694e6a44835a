/*
 * Writes the URL of the current entry's version id's original to the template output, built with
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Original_URL extends Tag
{
    public Entry_VersionId_Original_URL(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // Unlike the status and latest tags, this lookup takes the scope's URL generator
            // rather than its context; a runtime failure while building the URL is caught and
            // logged in the same way.
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getURL ( scope_ . getCurrentUrlGenerator ( ) ) );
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
