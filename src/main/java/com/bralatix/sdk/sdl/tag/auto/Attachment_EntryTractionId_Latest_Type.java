/*
 * Writes, as text, the type of the latest object resolved from the current attachment's entry
 * traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_Type
    extends Tag
{
    public Attachment_EntryTractionId_Latest_Type(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // getType takes no context, so the context is used only by getLatest, and
            // String.valueOf converts the type for writing.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getType()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
