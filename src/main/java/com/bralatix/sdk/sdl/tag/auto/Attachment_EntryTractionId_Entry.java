/*
 * Writes the entry of the current attachment's entry traction id, converted to text, to the tag
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Entry
    extends Tag
{
    public Attachment_EntryTractionId_Entry(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // String.valueOf turns the entry into text before write_if_not_null; any exception
            // from the chain means no output, only a logged warning.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getEntry()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
