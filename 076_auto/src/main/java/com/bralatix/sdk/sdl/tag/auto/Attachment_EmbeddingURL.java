/*
 * Writes the current attachment's embedding URL to the writer for an SDL tag. The URL is built
 * with the scope's current URL generator, and runtime failures are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      EmbeddingURL (
 *          Property of Attachment )
 *
 */
public final class Attachment_EmbeddingURL extends Tag
{
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // The generator comes from the same scope as the attachment, so both inputs reflect
            // the one evaluation context.
            write_if_not_null(writer, context.getCurrentAttachment().getEmbeddingURL(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
