package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DocumentId (
 *          This property represents the parent Document id
 *          that carries the current attachment.
 *          Property of Attachment )
 *
 */
public final class Attachment_DocumentId extends Tag
{
    /**
     * Writes the parent document id of the attachment. Errors are logged and nothing is written.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentId());
        }
        catch (NullPointerException ex)
        {
            // This must stay ahead of the RuntimeException catch, which would otherwise make it
            // unreachable.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
