package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DocumentDisplayId (
 *          This property represents the optional DisplayId value
 *          assigned to the parent Document that hosts the current attachment.
 *          Property of Attachment )
 *
 */
public final class Attachment_DocumentDisplayId extends Tag
{
    /**
     * Writes the optional DisplayId of the parent document. Since the value is optional, the
     * result may be null, in which case nothing is emitted.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDocumentDisplayId());
        }
        catch (NullPointerException ex)
        {
            // A missing current attachment is reported here instead of breaking template
            // evaluation.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
