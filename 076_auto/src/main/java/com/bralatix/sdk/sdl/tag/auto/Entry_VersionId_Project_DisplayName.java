/*
 * Writes the display name of the current entry's version-id project through write_if_not_null
 * without changing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Project_DisplayName extends Tag
{
    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getProject ( ) . getDisplayName ( ) );
        }
        catch ( NullPointerException np )
        {
            // A null entry, version id or project raises the NullPointerException caught here,
            // which is logged as a missing object, and nothing is written.
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
