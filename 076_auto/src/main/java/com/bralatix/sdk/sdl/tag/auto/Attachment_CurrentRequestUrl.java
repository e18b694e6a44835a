package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      CurrentRequestUrl (
 *          Returns the URL to the current view or download according
 *          to the current URL generator.
 *          Property of Attachment )
 *
 */
public final class Attachment_CurrentRequestUrl extends Tag
{
    /**
     * Writes the view or download URL built with the scope's URL generator.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // Both the attachment and the generator come from the same scope, so a missing one of
            // either lands in the null catch below.
            write_if_not_null(writer, context.getCurrentAttachment().getCurrentRequestUrl(context.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            // Other runtime failures are logged and nothing is written. An IOException from the
            // writer is not caught and propagates.
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
