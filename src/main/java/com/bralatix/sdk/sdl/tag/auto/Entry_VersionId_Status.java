/*
 * Writes the status of the current entry's version id for the scope's context to the template
 * output, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Status extends Tag
{
    public Entry_VersionId_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // String.valueOf runs before write_if_not_null, so the write step always receives
            // text; a null object status would arrive as the text "null".
            write_if_not_null ( out_ , String . valueOf ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getStatus ( scope_ . getContext ( ) ) ) );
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
