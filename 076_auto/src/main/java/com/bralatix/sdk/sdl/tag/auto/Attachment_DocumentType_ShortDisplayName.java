/*
 * Writes the short display name of the current attachment's document type for an SDL tag. Any
 * runtime failure is logged, and nothing more is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      ShortDisplayName (
 *          Property of Attachment.DocumentType )
 *
 */
public final class Attachment_DocumentType_ShortDisplayName extends Tag
{
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // The IOException in the signature is not caught here. Only runtime exceptions are
            // turned into log entries.
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentType().getShortDisplayName());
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
