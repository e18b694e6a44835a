package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DisplayURL (
 *          Provides the URL to the view of the attachment entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_DisplayURL extends Tag
{
    /**
     * Writes the view URL built with the current URL generator. Runtime errors are logged and
     * suppressed, but IOException is not.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDisplayURL(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            // This catch precedes the broader one, since NullPointerException is a
            // RuntimeException.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
