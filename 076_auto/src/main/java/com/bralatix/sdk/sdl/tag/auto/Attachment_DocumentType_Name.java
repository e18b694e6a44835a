/*
 * Writes the name of the current attachment's document type to the writer. A failure along the
 * lookup is logged, and evaluation then ends without output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      Name (
 *          Property of Attachment.DocumentType )
 *
 */
public final class Attachment_DocumentType_Name extends Tag
{
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentType().getName());
        }
        catch (NullPointerException ex)
        {
            // The scope and the caught exception both go to the log call, so the warning carries
            // the evaluation context.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
