/*
 * Writes the family of the current attachment's document type for an SDL tag. Exceptions thrown
 * along the two-step lookup are logged instead of being passed to the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      Family (
 *          Property of Attachment.DocumentType )
 *
 */
public final class Attachment_DocumentType_Family extends Tag
{
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // The chain has two dereferences, the attachment and then its document type, and a
            // null at either one is caught below.
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentType().getFamily());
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
