package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 *  Auto generated class from SDL definition
 *      DateCreated (
 *          Provides the attachment entry creation date.
 *          Property of Attachment )
 *
 */
public final class Attachment_DateCreated extends DateTag
{
    /**
     * Supplies the creation date for DateTag to format. Null is the fallback when the attachment
     * is missing or the lookup fails.
     */
    protected final Date getDate(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().getDateCreated();
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        // Both catch paths reach here, so callers must accept a null date.
        return null;
    }
}
