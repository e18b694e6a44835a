/*
 * Writes the section id of the current entry's version id's original to the template output, or
 * logs and writes nothing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_Original_SectionId extends Tag
{
    public Entry_VersionId_Original_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // The section id goes to write_if_not_null unconverted, so a null value reaches that
            // method as null rather than as the text "null".
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getSectionId ( ) );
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
