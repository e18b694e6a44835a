package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DirectURL (
 *          Provides the URL to the data stream of attachment entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_DirectURL extends Tag
{
    /**
     * Writes the data-stream URL built with the current URL generator. Runtime failures are logged
     * and leave the output empty.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectURL(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            // A missing attachment ends up here, because the chained call dereferences it
            // directly.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
