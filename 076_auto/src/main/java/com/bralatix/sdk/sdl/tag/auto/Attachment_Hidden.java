package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/***
 * True if the attachment of the current scope is hidden.
 */
public final class Attachment_Hidden extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentAttachment().isHidden();
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
        // Reached only after a logged failure, so an attachment that cannot be read is treated as
        // not hidden.
        return false;
	} // isTrue
} // Attachment_Hidden
