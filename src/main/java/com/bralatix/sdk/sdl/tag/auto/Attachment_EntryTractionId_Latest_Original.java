/*
 * Writes, as text, the original value of the latest version that the current attachment's entry id
 * resolves for the scope's context. IOException from the writer propagates, while runtime failures
 * are only logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_Original
    extends Tag
{
    public Attachment_EntryTractionId_Latest_Original(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        // Runtime failures are logged and leave out untouched; NullPointerException, covering
        // every null link here, must be caught before RuntimeException.
        try {
            // getLatest receives the scope's context; getOriginal takes none, and its result goes
            // through String.valueOf before writing.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getOriginal()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
