/*
 * Writes the display name of the current attachment's document type to the writer. Runtime
 * failures in the lookup are logged and leave the output unchanged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DisplayName (
 *          Property of Attachment.DocumentType )
 *
 */
public final class Attachment_DocumentType_DisplayName extends Tag
{
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentType().getDisplayName());
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            // Handles every other runtime failure. The NullPointerException catch above must stay
            // first, because an earlier catch of its superclass would make it unreachable and fail
            // compilation.
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
