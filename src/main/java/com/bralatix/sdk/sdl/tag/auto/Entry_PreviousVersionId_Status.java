/*
 * Writes the status of the current entry's previous version to the output, resolved with the
 * scope's context and converted by String.valueOf; lookup failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_Status extends Tag
{
    public Entry_PreviousVersionId_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer,String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getStatus(scope.getContext())));
        }
        catch (NullPointerException e)
        {
            // Catching NullPointerException first separates null results in the lookup chain from
            // other errors in the logs.
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
