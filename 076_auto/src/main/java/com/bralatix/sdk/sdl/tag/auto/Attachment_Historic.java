package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/***
 * True if the attachment of the current scope is an historic attachment.
 */
public final class Attachment_Historic extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentAttachment().isHistoric();
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
        // Reached only after a logged failure, so a missing attachment is reported as not
        // historic.
        return false;
	} // isTrue
} // Attachment_Historic
