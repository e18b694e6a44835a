package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/*** 
 * Returns <b>true</b> if the entry that owns the attachment is unlocked.
 */
public final class Attachment_EntryUnlocked extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // A missing current attachment yields false rather than an error, so it reads the same
            // as a locked entry.
            return scope.getCurrentAttachment().isEntryUnlocked();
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
} // Attachment_EntryUnlocked
