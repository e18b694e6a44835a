/*
 * Writes the description of the current attachment's document type to the writer. A null
 * attachment or document type makes the getter chain throw NullPointerException, which is logged
 * as a missing-object warning instead of failing the evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      Description (
 *          Property of Attachment.DocumentType )
 *
 */
public final class Attachment_DocumentType_Description extends Tag
{
    public Attachment_DocumentType_Description(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentType().getDescription());
        }
        catch (NullPointerException ex)
        {
            // This catch must stay ahead of the RuntimeException one, since a subclass caught
            // after its superclass does not compile.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
