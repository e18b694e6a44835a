package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DataUrl (
 *          Provides the URL to the data of the attachment entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_DataUrl extends Tag
{
    /**
     * Writes the attachment's data URL. Evaluation errors are logged and leave the output empty
     * rather than aborting the page.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDataUrl());
        }
        catch (NullPointerException ex)
        {
            // This catch sits ahead of the RuntimeException catch, since NullPointerException is a
            // RuntimeException.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
