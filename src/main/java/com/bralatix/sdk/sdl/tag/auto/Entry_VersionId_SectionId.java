/*
 * Writes the section id of the current entry's version id itself to the template output, and logs
 * instead when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_VersionId_SectionId extends Tag
{
    public Entry_VersionId_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            // The chain is one step shorter than in the Original tags, and the value is handed to
            // write_if_not_null without conversion, so a null stays null.
            write_if_not_null ( out_ , scope_ . getCurrentEntry ( ) . getVersionId ( ) . getSectionId ( ) );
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
