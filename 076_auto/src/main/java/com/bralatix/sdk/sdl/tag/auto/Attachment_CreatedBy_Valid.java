package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      CreatedBy (
 *          This property represents the user that created the AttachmentProxy.
 *          Property of Attachment )
 *
 */
public final class Attachment_CreatedBy_Valid extends BooleanTag
{
    /**
     * Evaluates to the validity of the attachment's creator. Any missing link in the chain is
     * logged and the tag evaluates to false instead of failing the template.
     */
    public final boolean isTrue(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().getCreatedBy().isValid();
        }
        catch (NullPointerException ex)
        {
            // This catch must stay before the RuntimeException one, because NullPointerException
            // is its subtype and would otherwise be unreachable.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
