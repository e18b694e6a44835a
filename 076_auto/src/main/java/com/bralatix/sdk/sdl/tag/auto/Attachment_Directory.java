package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Auto generated class from SDL definition
 *      Directory (
 *          Provides information on whether the given attachment entry is actually
 *          a table of contents, i.e. a directory object which carries various entries
 *          internally.
 *          Property of Attachment )
 *
 */
public final class Attachment_Directory extends BooleanTag
{
    /**
     * Says whether the attachment is a directory object holding entries. It falls back to false
     * when the attachment is missing or evaluation throws.
     */
    public final boolean isTrue(Scope context)
    {
        try
        {
            return context.getCurrentAttachment().isDirectory();
        }
        catch (NullPointerException ex)
        {
            // Handled apart from other runtime errors, so a missing object is reported with its
            // own warning.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
