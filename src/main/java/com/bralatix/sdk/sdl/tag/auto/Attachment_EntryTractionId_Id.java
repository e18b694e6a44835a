/*
 * Writes the id of the current attachment's entry id into the SDL output, converted to text with
 * String.valueOf. Runtime failures while resolving it are logged and leave the output unchanged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Id
    extends Tag
{
    public Attachment_EntryTractionId_Id(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        // NullPointerException must be caught before RuntimeException, its superclass; IOException
        // is left uncaught so writer failures reach the caller.
        try {
            // The attachment and entry id are read from the scope on each eval call, so the output
            // follows whichever attachment is current at that moment.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getId()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
