package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original version of the current attachment is locked.
 * To determine whether the original version of the current attachment is locked,
 * the macro <code>${attachment.original.entryLocked}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.entryLocked
 */
public final class Attachment_TractionId_Original_EntryLocked extends BooleanTag
{
    public Attachment_TractionId_Original_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // The lock state of the original version is read with the scope's context.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isEntryLocked( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // A failed lookup returns false, so an unresolvable original reads as unlocked here and
        // also as not unlocked in the entryUnlocked tag.
        return false;
    }
}
