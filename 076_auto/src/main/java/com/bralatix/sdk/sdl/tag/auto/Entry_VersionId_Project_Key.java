/*
 * Writes the key string of the project reached through the current entry and its version id,
 * without converting it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Project_Key extends Tag
{
    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getProject ( ) . getKey ( ) );
        }
        catch ( NullPointerException np )
        {
            // Java's ordering rule for catch clauses requires NullPointerException to be caught
            // here, before RuntimeException.
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
