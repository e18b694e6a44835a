package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/***
 * True if Traction has published the entry containing the associated
 * attachment at the current scope. False if Traction has not published this
 * entry. Returns false on error.
 */
public final class Attachment_EntryTractionId_Published extends BooleanTag
{
    public Attachment_EntryTractionId_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            // An unpublished entry and a failed lookup both yield false, so callers cannot tell
            // them apart.
            return scope.getCurrentAttachment().
                getEntryTractionId().
                isPublished(scope.getContext());
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
        // Reached only after one of the catches above has logged a warning.
        return false;
	} // isTrue
} // Attachment_EntryTractionId_Published
