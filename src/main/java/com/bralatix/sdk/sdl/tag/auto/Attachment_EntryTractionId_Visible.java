package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/***
 * True if the public has permission to view the entry containing the
 * associated attachment at the current scope. False if the entry is
 * inaccessible to the public, or not found. Returns false on error.
 */
public final class Attachment_EntryTractionId_Visible extends BooleanTag
{
    public Attachment_EntryTractionId_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            // Visibility is checked against the scope's context. A missing attachment or element,
            // or any other runtime failure, gives false rather than an exception.
            return scope.getCurrentAttachment().
                getEntryTractionId().
                isVisible(scope.getContext());
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
        return false;
	} // isTrue
} // Attachment_EntryTractionId_Visible
