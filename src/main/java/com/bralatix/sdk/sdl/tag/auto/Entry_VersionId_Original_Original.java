/*
 * Writes the original reported by the current entry's version id's original to the template
 * output, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Original_Original extends Tag
{
    public Entry_VersionId_Original_Original(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // An IOException raised while writing is checked and is not a RuntimeException, so
            // neither catch takes it and it propagates out of eval, which declares it.
            write_if_not_null ( out_ , String . valueOf ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getOriginal ( ) ) );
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
