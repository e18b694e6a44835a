package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      Draft (
 *          Indicates whether the attachment state is currently draft.
 *          Property of Attachment )
 *
 */
public final class Attachment_Draft extends BooleanTag
{
    /**
     * True only when the attachment is in draft state. A missing attachment or a runtime error
     * gives false.
     */
    public final boolean isTrue(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().isDraft();
        }
        catch (NullPointerException ex)
        {
            // Kept apart from other errors so the missing-object warning is used instead of the
            // generic one.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
