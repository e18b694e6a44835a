/*
 * Writes the URL of the latest object resolved from the current attachment's entry traction id,
 * built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_EntryTractionId_Latest_URL
    extends Tag
{
    public Attachment_EntryTractionId_Latest_URL(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        try {
            // The URL is built from the scope's current URL generator, while the context is used
            // only to resolve the latest object.
            write_if_not_null(out, scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }
}
