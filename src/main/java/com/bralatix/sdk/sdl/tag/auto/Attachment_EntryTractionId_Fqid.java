/*
 * Writes the fqid of the current attachment's entry traction id as text to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Fqid
    extends Tag
{
    public Attachment_EntryTractionId_Fqid(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // The fqid is read without the scope's context, unlike the boolean checks;
            // String.valueOf turns it into text before writing.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getFqid()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
