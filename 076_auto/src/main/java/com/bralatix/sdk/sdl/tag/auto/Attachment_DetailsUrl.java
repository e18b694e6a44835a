package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DetailsUrl (
 *          Provides the URL to the details view of the attachment entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_DetailsUrl extends Tag
{
    /**
     * Writes the details-view URL built with the scope's current URL generator. Failures are
     * logged and nothing is emitted.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDetailsUrl(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            // This must precede the RuntimeException catch, since it is that exception's subclass.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
