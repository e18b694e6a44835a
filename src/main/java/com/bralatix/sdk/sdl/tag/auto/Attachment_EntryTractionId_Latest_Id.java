/*
 * Writes the id of the latest version that the current attachment's entry id resolves for the
 * scope's context, as text via String.valueOf. Runtime failures are logged and no text is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_Id
    extends Tag
{
    public Attachment_EntryTractionId_Latest_Id(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        // Fails quietly: a null attachment, entry id or latest entry logs a warning and writes
        // nothing to out.
        try {
            // IOException from write_if_not_null or the writer is not caught here and propagates
            // to the caller of eval.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getId()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
