package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      EntryLocked (
 *          Indicates whether the attachment entry is currently locked.
 *          Property of Attachment )
 *
 */
public final class Attachment_EntryLocked extends BooleanTag
{
    /**
     * True when the attachment entry is locked. It falls back to false when the attachment is
     * missing or evaluation throws.
     */
    public final boolean isTrue(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().isEntryLocked();
        }
        catch (NullPointerException ex)
        {
            // The null case gets its own missing-object warning, and must precede the broader
            // catch.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
