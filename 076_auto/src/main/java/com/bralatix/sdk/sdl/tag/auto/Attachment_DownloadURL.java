package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DownloadURL (
 *          Provides the URL to the data of attachment entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_DownloadURL extends Tag
{
    /**
     * Writes the data download URL built with the current URL generator. Failures are logged and
     * nothing is emitted.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDownloadURL(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            // Must precede the RuntimeException catch, since NullPointerException is its subclass.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
