/*
 * Writes the permalink of the current entry's version-id project, which the project builds from
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Project_Permalink extends Tag
{
    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getProject ( ) . getPermalink ( scope_ . getCurrentUrlGenerator ( ) ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            // Failures while the permalink is built, other than a null, are logged here, and the
            // output gets nothing.
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
