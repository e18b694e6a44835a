/*
 * Resolves the latest object from the current attachment's entry traction id, then the latest of
 * that object, and writes the second result as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_Latest
    extends Tag
{
    public Attachment_EntryTractionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // Each getLatest call gets the same scope context; if the first returns null, the
            // second call throws and nothing is written.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
