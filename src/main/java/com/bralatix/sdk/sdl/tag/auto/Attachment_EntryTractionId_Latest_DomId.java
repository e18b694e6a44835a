/*
 * Writes the DOM id of the latest object resolved from the current attachment's entry traction id
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_DomId
    extends Tag
{
    public Attachment_EntryTractionId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // The DOM id goes straight to write_if_not_null without conversion; a null from any
            // earlier step throws and is logged as a missing object.
            write_if_not_null(out, scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getDomId());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
