/*
 * Writes the type of the current entry's version id to the template output, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Type extends Tag
{
    public Entry_VersionId_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            write_if_not_null ( out_ , String . valueOf ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getType ( ) ) );
        }
        catch ( NullPointerException np )
        {
            // Reached, for example, when scope_, the current entry or its version id is null; the
            // warning is logged and eval returns normally with nothing written.
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
