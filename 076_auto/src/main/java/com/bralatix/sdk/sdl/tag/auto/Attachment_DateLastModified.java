package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 *  Auto generated class from SDL definition
 *      DateLastModified (
 *          Provides the attachment entry modification date.
 *          Property of Attachment )
 *
 */
public final class Attachment_DateLastModified extends DateTag
{
    /**
     * Supplies the last modification date to DateTag. It gives null on a missing attachment or on
     * any runtime error.
     */
    protected final Date getDate(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().getDateLastModified();
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        // Both catch blocks fall through to this null, so DateTag must handle a date it did not
        // get.
        return null;
    }
}
