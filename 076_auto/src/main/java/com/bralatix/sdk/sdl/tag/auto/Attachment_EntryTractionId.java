package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      EntryTractionId (
 *          Provides the TractionId value of the current entry.
 *          Property of Attachment )
 *
 */
public final class Attachment_EntryTractionId extends Tag
{
    /**
     * Writes the entry's TractionId as text. Runtime errors are logged and nothing is written.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // String.valueOf never returns null, so whenever the attachment exists some text is
            // always written.
            write_if_not_null(writer, String.valueOf(context.getCurrentAttachment().getEntryTractionId()));
        }
        catch (NullPointerException ex)
        {
            // A missing current attachment is reported here. This catch is ordered ahead of
            // RuntimeException as required.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
