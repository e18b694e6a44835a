/*
 * Writes the id of the author of the current entry's published version as text, and logs a warning
 * instead of throwing when the entry or author is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PublishedVersionAuthor_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            // String.valueOf converts the id to text before it is handed to write_if_not_null.
            write_if_not_null(writer,String.valueOf(scope.getCurrentEntry().getPublishedVersionAuthor().getId()));
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
