/*
 * Writes the name of the current entry's version id's original to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Original_Name extends Tag
{
    public Entry_VersionId_Original_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // The name is passed as returned, with no String.valueOf step, unlike the id and type
            // tags.
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getName ( ) );
        }
        catch ( NullPointerException np )
        {
            // This catch must come before the RuntimeException catch, because Java rejects a
            // subclass catch that follows its superclass's catch.
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
