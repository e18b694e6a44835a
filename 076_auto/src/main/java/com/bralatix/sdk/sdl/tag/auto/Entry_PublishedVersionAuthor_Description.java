/*
 * Writes the description of the author of the current entry's published version, and logs a
 * warning instead of throwing when the entry or author is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PublishedVersionAuthor_Description extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer,scope.getCurrentEntry().getPublishedVersionAuthor().getDescription());
        }
        catch (NullPointerException e)
        {
            // A null entry or author raises a NullPointerException, which is logged here rather
            // than rethrown.
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
