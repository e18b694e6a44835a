package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      Description (
 *          Provides the description of the attachment entry object.
 *          Property of Attachment )
 *
 */
public final class Attachment_Description extends Tag
{
    /**
     * Writes the attachment description. Errors are logged and produce no output, and writer
     * IOExceptions pass to the caller.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDescription());
        }
        catch (NullPointerException ex)
        {
            // This is ordered before the general RuntimeException handler, which would otherwise
            // shadow it.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
