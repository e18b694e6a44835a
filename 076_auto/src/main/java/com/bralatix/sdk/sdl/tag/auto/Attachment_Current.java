/*
 * Evaluates an SDL boolean tag from isCurrent of the scope's current attachment. If the lookup or
 * the call throws a runtime exception, it logs the failure and answers false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      Current (
 *          Property of Attachment )
 *
 */
public final class Attachment_Current extends BooleanTag
{
    public final boolean isTrue(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().isCurrent();
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        // Only reached after one of the catches has run, so a failed evaluation reads as false.
        return false;
    }
}
