/*
 * Writes the thread entry type of the scope's current entry, turned into text with String.valueOf
 * before it goes to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_threadentrytype extends Tag
{
    public final void eval( Scope scope_ , PrintWriter out_ ) throws IOException
    {
        try
        {
            write_if_not_null ( out_ , String . valueOf ( scope_ . getCurrentEntry ( ) . getThreadEntryType ( ) ) );
        }
        catch ( NullPointerException np )
        {
            // Catches a null current entry, or any NullPointerException from getThreadEntryType,
            // and logs it as a missing object with no output.
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
    }
}
