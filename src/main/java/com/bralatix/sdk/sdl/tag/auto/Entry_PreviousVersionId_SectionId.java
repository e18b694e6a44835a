/*
 * Writes the section id of the current entry's previous version to the output, logging any null in
 * that chain or other runtime error instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_SectionId extends Tag
{
    public Entry_PreviousVersionId_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer,scope.getCurrentEntry().getPreviousVersionId().getSectionId());
        }
        catch (NullPointerException e)
        {
            // This handler must precede the RuntimeException one, which would otherwise make it
            // unreachable.
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
