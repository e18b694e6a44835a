/*
 * Evaluates an SDL boolean tag from hasDescriptionEntry of the scope's current attachment. Any
 * runtime failure is logged, and the tag then evaluates to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      DescriptionEntry (
 *          Property of Attachment )
 *
 */
public final class Attachment_DescriptionEntry extends BooleanTag
{
    public final boolean isTrue(Scope context)
    {
        try
        {
            // If there is no current attachment, this call throws the NullPointerException that
            // the first catch handles.
            return context.getCurrentAttachment().hasDescriptionEntry();
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
